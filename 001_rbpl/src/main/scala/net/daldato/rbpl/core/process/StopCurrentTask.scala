/*
 * Builds an action that asks the process actor to stop the task that produced the result, passing
 * along the result's description.
 */
package net.daldato.rbpl.core.process

import akka.actor.ActorRef
import net.daldato.rbpl.core.process.ProcessPrivateApi.StopTask
import net.daldato.rbpl.core.task.TaskResult

object StopCurrentTask {

  def apply(): StopCurrentTaskAction = new StopCurrentTaskAction {
    def execute(result: TaskResult, p: ActorRef): Unit =
      p ! StopTask(result.context.taskId, result.description)
  }

}

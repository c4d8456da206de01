/*
 * Sends the same stop message as the task-stopping action, as a plain task action built from a
 * lambda.
 */
package net.daldato.rbpl.core.process

import akka.actor.ActorRef
import net.daldato.rbpl.core.process.ProcessPrivateApi.StopTask
import net.daldato.rbpl.core.task.TaskResult

object StopCurrentTimer {

  def apply(): AndThenTask =
    (result: TaskResult, p: ActorRef) => p ! StopTask(result.context.taskId, result.description)

}

/*
 * Builds an action that, given a finished task's result, asks the process actor to start a new
 * task, linked to that result's id and the transition name.
 */
package net.daldato.rbpl.core.process

import akka.actor.ActorRef
import net.daldato.rbpl.core.Initializer
import net.daldato.rbpl.core.process.ProcessPrivateApi.StartTask
import net.daldato.rbpl.core.task.{TaskActivator, TaskId, TaskResult, TransitionName}

object StartNewTask {

  def apply[P, A <: TaskActivator[P]](
      transitionName: TransitionName,
      i: Initializer[P]
  )(implicit a: A): StartNewTaskAction = new StartNewTaskAction {

    def execute(result: TaskResult, p: ActorRef): Unit = {
      // The id is created inside execute, not when the action is built, so no id is fixed for the
      // action's lifetime.
      val taskId = TaskId.create()
      p ! StartTask(i, a, taskId, Some(result.resultId), Some(transitionName))
    }

  }

}

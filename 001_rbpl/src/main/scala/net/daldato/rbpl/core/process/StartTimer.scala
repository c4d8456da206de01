/*
 * Builds an action that, on a task result, asks the process actor to start a timer task for the
 * given id and duration, recorded under the fixed transition name "start timer".
 */
package net.daldato.rbpl.core.process

import akka.actor.ActorRef
import net.daldato.rbpl.core.process.ProcessPrivateApi.StartTask
import net.daldato.rbpl.core.task.{TaskId, TaskResult, TimerId, TimerTask}

import scala.concurrent.duration.FiniteDuration

object StartTimer {

  def apply(timerId: TimerId, duration: FiniteDuration): StartTimerAction = new StartTimerAction {
    def execute(result: TaskResult, p: ActorRef): Unit = {
      val taskId = TaskId.create()
      p ! StartTask(
        TimerTask(timerId, duration),
        TimerTask.activator,
        taskId,
        Some(result.resultId),
        Some("start timer")
      )
    }
  }
}

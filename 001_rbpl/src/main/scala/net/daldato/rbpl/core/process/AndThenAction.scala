package net.daldato.rbpl.core.process

import akka.actor.ActorRef
import net.daldato.rbpl.core.task.TaskResult

/**
 * Task transition
 */
trait AndThenAction

/**
 * Action executed with the result of the current task against the
 * process actor `po`, which receives the resulting message.
 */
trait AndThenTask extends AndThenAction {
  /**
   * Each action shown here sends exactly one message to po.
   */
  def execute(result: TaskResult, po: ActorRef): Unit
}

/**
 * Launches a new task in the current process.
 * @see [[StartNewTask]]
 */
trait StartNewTaskAction extends AndThenTask

/**
 * Stops the current task
 * @see [[StopCurrentTask]]
 */
trait StopCurrentTaskAction extends AndThenTask

/**
 * Starts a timer task in the current process.
 *
 * @see [[StartTimer]]
 */
trait StartTimerAction extends AndThenTask

/**
 * A stop process action directs the process orchestrator to stop the current process.
 * @see [[StopProcess]]
 */
trait StopProcessAction extends AndThenAction {
  /**
   * Takes a CorrelationId rather than a TaskResult, so this is not an AndThenTask and needs no
   * finished task.
   */
  def execute(corrId: CorrelationId, po: ActorRef): Unit
}

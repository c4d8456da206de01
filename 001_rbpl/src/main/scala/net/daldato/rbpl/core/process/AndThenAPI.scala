package net.daldato.rbpl.core.process

import akka.actor.ActorRef
import net.daldato.rbpl.core.Initializer
import net.daldato.rbpl.core.process.ProcessPrivateApi.ProcessApi
import net.daldato.rbpl.core.task._

import scala.concurrent.duration.FiniteDuration

/** Public API to support action composition on Tasks */
object AndThenAPI {

  /**
   * Sealed, so AndThenTask and StopProcessAction are the only direct subtypes and code matching on
   * an AndThenAction can cover both cases exhaustively.
   */
  sealed trait AndThenAction

  /**
   * Every factory here ignores po and builds its command only from the result of the task that
   * just completed.
   */
  trait AndThenTask extends AndThenAction {
    def execute(result: TaskResult, po: ActorRef): ProcessApi
  }

  /**
   * This gets just a CorrelationId rather than a TaskResult, so it cannot depend on which task
   * finished.
   */
  trait StopProcessAction extends AndThenAction {
    def execute(corrId: CorrelationId, po: ActorRef): ProcessApi
  }

  trait AndThenAPI {
    def andThen(andThenActions: AndThenAction*): Unit
  }

  /**
   * Stops the task that produced the triggering result, identified by result.taskContext.taskId.
   */
  object StopCurrentTask {

    /** Create an action to stop the current task following a given one; to be used in combination with one or more tasks in an andThen construct.
      *
      * @return an AndThenAction to stop the current task with
      */
    def apply(): AndThenTask =
      (
        result: TaskResult,
        _: ActorRef
      ) => ProcessPrivateApi.StopTask(result.taskContext.taskId, result.description)
  }

  object StopTask {

    /** Create an action to stop a task by name following a given one; to be used in combination with one or more tasks in an andThen construct.
      *
      * @param taskName
      *   the name of the task to stop
      * @return
      *   an AndThenAction to stop the named task with
      */
    def apply(taskName: String): AndThenTask =
      (
        result: TaskResult,
        _: ActorRef
      ) => ProcessPrivateApi.StopTaskByName(taskName, result.description)
  }

  object StartNewTask {

    /** Create an action to start another task following a given one; to be used in combination with one or more tasks in an andThen construct.
      *
      * @param transitionName
      *   the name of the transition that triggers this task
      * @param i
      *   the Initializer of the task
      * @param a
      *   the TaskActivator of the task
      * @tparam P
      *   the type of the input parameter expected by the activator
      * @tparam A
      *   the type of the task activator
      * @return
      *   an AndThenTask to start the new task with
      */
    def apply[P, A <: TaskActivator[P]](transitionName: TransitionName, i: Initializer[P])(implicit a: A): AndThenTask =
      (
        result: TaskResult,
        _: ActorRef
      ) => {
        // A fresh TaskId is created on every execute, so running the same action twice starts two
        // distinct tasks.
        val taskId = TaskId.create
        // The activator instance is used only for its class name; only the initializer itself is
        // passed on.
        ProcessPrivateApi.StartTask[P](
          i,
          i.getClass.getName,
          a.getClass.getName,
          TaskContext(taskId, mayBeInitiatingResult = Some(result.resultId), mayBeTransistionName = Some(transitionName))
        )
      }
  }

  object StartTimer {

    /** Create an action to start a timer following a given one.
      *
      * Timers may be composed with other tasks, and you can decide to stop the timer when the task is completed.
      *
      * Timers needs to be started with a name that can be later used to stop it (if you don't want it to keep running after the task completion)
      *
      * @param timerId the name of the corresponding timer
      * @param duration the duration after which the timer goes off
      * @return an AndThenTask to start the timer
      */
    def apply(timerId: TimerId, duration: FiniteDuration): AndThenTask =
      (
        result: TaskResult,
        _: ActorRef
      ) => {
        // The transition name is always "start timer" and the new TaskContext points back to the
        // triggering result.
        val act = TimerTask.activator
        val i   = TimerTask(timerId, duration)
        ProcessPrivateApi.StartTask[TimerTask.TimerTaskPayload](
          i,
          i.getClass.getName,
          act.getClass.getName,
          TaskContext(TaskId.create, mayBeInitiatingResult = Some(result.resultId), mayBeTransistionName = Some("start timer"))
        )
      }
  }

  /**
   * Same command as StopCurrentTask, so it stops the timer only when the triggering result came
   * from that timer task.
   */
  object StopCurrentTimer {

    /** Create an action to stop the current timer; to be used in combination with a StartTimer action in an andThen construct.
      *
      * @return an AndThenAction to stop the current timer with
      */
    def apply(): AndThenTask =
      (
        result: TaskResult,
        _: ActorRef
      ) => ProcessPrivateApi.StopTask(result.taskContext.taskId, result.description)
  }

  object StopTimer {

    /** Create an action to stop a timer which has been started earlier
      *
      * @param timerId the name of the timer to be stopped
      * @return an AndThenAction to stop the named timer with
      */
    def apply(timerId: TimerId): AndThenTask =
      (
        result: TaskResult,
        _: ActorRef
      ) => ProcessPrivateApi.StopTimer(timerId, result.description)
  }

  /**
   * Both arguments are ignored; every execution yields the same StopProcess command.
   */
  object StopProcess {

    /** Create an action to stop the full process when a task has been accomplished.
      *
      * @return an AndThenAction which will stop the process
      */
    def apply(): StopProcessAction   =
      (
        _: CorrelationId,
        _: ActorRef
      ) => ProcessPrivateApi.StopProcess
  }
}

/*
 * Helpers for actor tests that wait on one TestProbe for task, timer and process lifecycle
 * messages. Each wait uses fishForMessage with the five-second limit and logs and discards every
 * non-matching message until the wanted one arrives or the wait fails. Discarded messages are not
 * seen by later waits. A descriptor returned by a start wait can be passed to expectTaskStopped.
 */
package net.daldato.rbpl.core.testsupport

import java.util.concurrent.TimeUnit.SECONDS

import scala.concurrent.duration.{ Duration, FiniteDuration }

import akka.actor._
import akka.pattern.ask
import akka.testkit.TestProbe

import net.daldato.rbpl.core.process._
import net.daldato.rbpl.core.task._

abstract class ProcessTestScope(implicit val system: ActorSystem) {

  val processProbe: TestProbe = TestProbe()
  val waitForMessage: FiniteDuration = Duration(5, SECONDS)

  def expectMsgAllOf[T](obj: T*): Seq[T] = {
    processProbe.expectMsgAllOf(obj: _*)
  }

  def expectTimerStarted(timerId: TimerId): TaskDescriptor = {
    // Timers are matched by the task name derived from their id, since TaskStarted carries only a
    // descriptor.
    val e = TimerTask.taskNameForId(timerId)
    processProbe.fishForMessage(
      waitForMessage,
      s"Waiting for Timer with id=$timerId to start") {
      case TaskStarted(timerTaskDescriptor) if timerTaskDescriptor.name == e =>
        true
      case msg =>
        system.log.warning("expectTimerStarted: Unexpected: {}", msg)
        false
    }
      .asInstanceOf[TaskStarted]
      .taskDescriptor
  }
  def expectTaskStarted(name: String): TaskDescriptor = {
    processProbe.fishForMessage(
      waitForMessage,
      s"Waiting for TaskStarted of $name") {
      // Matches on the descriptor's name field, so the first started task with that name wins.
      case TaskStarted(TaskDescriptor(descr, _, _, _)) if name == descr =>
        true
      case msg =>
        system.log.warning("expectTaskStarted: Unexpected: {}", msg)
        false
    }
      .asInstanceOf[TaskStarted]
      .taskDescriptor
  }

  def expectTaskStopped(td: TaskDescriptor): Unit = {
    processProbe.fishForMessage(
      waitForMessage,
      s"Waiting for TaskStopped of ${td.name} ") {
      // Matches by the task id in the descriptor's context rather than by name, so tasks sharing a
      // name stay distinct.
      case TaskStopped(id) if td.context.taskId == id =>
        true
      case msg =>
        system.log.warning("expectTaskStopped: Unexpected: {}", msg)
        false
    }
  }

  def expectTimerStopped(id: TimerId): Unit = {
    processProbe.fishForMessage(
      waitForMessage,
      s"Waiting for stopping of Timer $id ") {
      case TimerStopped(timerId) if id == timerId =>
        true
      case msg =>
        system.log.warning("expectTimerStopped: Unexpected: {}", msg)
        false
    }
  }

  def expectProcessStopped(pId: ProcessId, cId: CorrelationId): Unit = {
    processProbe.fishForMessage(
      waitForMessage,
      s"Waiting for stopping of process (pId=$pId, cid=$cId)") {
      // Backticks compare against the parameters instead of binding new names, so both ids must be
      // equal.
      case ProcessStopped(`pId`, `cId`) =>
        true
      case msg =>
        system.log.warning("expectProcessStopped: Unexpected: {}", msg)
        false
    }
  }

  val processContext = ProcessContext(ProcessId.create, CorrelationId(""), ProcessName("Test"))

  /**
   * Returns at once without waiting on the ask; the path prints only if a History arrives within
   * five seconds.
   */
  def dumpHistory(p: ActorRef, postfix: String): Unit = {
    import akka.util.Timeout
    import system.dispatcher

    implicit val t = Timeout(5, SECONDS)

    (p ? Process.GetHistory)
      .mapTo[ProcessHistoryRecorder.History]
      .map { history =>
        println(s"""\n\nRESULT LOG => file://${HistoryDotRenderer.toHtml(history, filenamePostFix = postfix)}\n\n""")
      }
  }

}

/*
 * Mixes into a persistent process actor so that tests can observe it: every task start, task or
 * timer stop and process stop is reported to `probe`, and each task actor is replaced by the
 * shared `genericTaskProbe`.
 */
package net.daldato.rbpl.core.testsupport

import akka.actor.{ ActorLogging, ActorRef, Props }
import akka.contrib.pattern.ReceivePipeline
import akka.persistence.PersistentActor
import net.daldato.rbpl.core.process.{ CorrelationId, Process, ProcessId }
import net.daldato.rbpl.core.task.{ TaskDescriptor, TaskId, TimerId }
import net.daldato.rbpl.core.task.TimerTask.timerIdFromName

case class TaskStarted(taskDescriptor: TaskDescriptor)
case class TaskStopped(taskId: TaskId)
case class TimerStopped(timerId: TimerId)
case class ProcessStopped(pId: ProcessId, cId: CorrelationId)

trait ProcessTestable extends Process { this: PersistentActor with ReceivePipeline with ActorLogging =>

  val probe: ActorRef
  val genericTaskProbe: ActorRef

  // Timer tasks are reported as TimerStopped, all other tasks as TaskStopped
  override protected def stopTask(tid: TaskId): Unit = {
    // The name is read before `super.stopTask` runs; an id missing from `activeTasks` gives an
    // empty name.
    val tn = activeTasks.find(_._1 == tid).map(_._2._1).getOrElse("")
    super.stopTask(tid)
    probe ! timerIdFromName(tn).fold[Any](TaskStopped(tid))(TimerStopped(_))
  }

  override protected def startTask(s: (TaskDescriptor, Props)): Unit = {
    super.startTask(s)
    // `TaskStarted` is sent only after the parent's start logic returns.
    probe ! TaskStarted(s._1)
  }

  override protected def newTaskActor(s: (TaskDescriptor, Props)): ActorRef = {
    // No child actor is created, so every task's messages reach one probe.
    genericTaskProbe
  }

  override protected def stopProcess(): Unit = {
    super.stopProcess()
    // The ids come from `ctx` after the parent's stop logic has run.
    probe ! ProcessStopped(ctx.processId, ctx.correlationId)
  }

}

/*
 * Runs an actor task that reports a LinkClicked result to its parent process when it receives an
 * EndpointInvoked message carrying the payload token from its initializer. An implicit activator
 * builds the task's Props from that initializer.
 */
package net.daldato.rbpl.example.process

import java.util.concurrent.TimeUnit

import akka.actor.{ Actor, ActorLogging, Props }
import net.daldato.rbpl.core.Initializer
import net.daldato.rbpl.core.process.ProcessContext
import net.daldato.rbpl.core.task._
import net.daldato.rbpl.example.Model.ConfirmationToken

import scala.concurrent.duration._

object ExpectConfimationLinkClickedTask {
  case class EndpointInvoked(token: ConfirmationToken)
  case class LinkClicked(taskContext: TaskContext, resultId: ResultId) extends TaskResult {
    override def description: String = "LinkClicked"
  }

  implicit val ExpectConfimationLinkClickedTaskActivator: TaskActivator[ConfirmationToken] =
    new TaskActivator[ConfirmationToken] {

      // The constructor arguments are a TaskDescriptor built from the initializer's name and
      // description, then the initializer itself.
      override def propsFor(processContext: ProcessContext, taskContext: TaskContext, i: Initializer[ConfirmationToken])(): Props =
        Props(
          classOf[ExpectConfimationLinkClickedTask],
          TaskDescriptor(i.name, processContext, taskContext, i.description),
          i)
    }
}

class ExpectConfimationLinkClickedTask(val descriptor: TaskDescriptor, i: Initializer[ConfirmationToken]) extends Actor with Task with ActorLogging {
  import ExpectConfimationLinkClickedTask._
  import context.dispatcher

  override def receive: Receive = {
    case Initialize =>
      // simulates the confirmation endpoint being called shortly after start
      context.system.scheduler.scheduleOnce(FiniteDuration(200, TimeUnit.MILLISECONDS), self, EndpointInvoked(i.payload))

    // The scheduled message carries i.payload, so it always matches here and produces one result
    // with a fresh ResultId.
    case EndpointInvoked(token) if token == i.payload =>
      parentProcess ! LinkClicked(descriptor.context, ResultId.create)

    // A token that differs from the payload only logs a warning and sends no result.
    case EndpointInvoked(token) =>
      log.warning("Wrong token received! token={}", token)
  }
}

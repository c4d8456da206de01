/*
 * Runs an email confirmation workflow as a persistent process actor: it first sends a confirmation
 * email, then waits for a link click while a timer runs. Task events arrive in receiveCommand, and
 * each handler persists the event, logs the result, then issues task, timer and process commands
 * through andThen. The companion holds the names shared by the constructor and the handlers, the
 * start payload, and an implicit activator that builds the actor's Props.
 */
package net.daldato.rbpl.example.process

import akka.actor.{ Actor, Props }
import net.daldato.rbpl.core.process.{BaseProcess, ProcessActivator, ProcessContext}
import net.daldato.rbpl.core.process.AndThenAPI.{StartNewTask, StartTimer, StopCurrentTask, StopProcess, StopTask, StopTimer}
import net.daldato.rbpl.core.task.TimerTask.TimerExpired
import net.daldato.rbpl.core.Initializer
import net.daldato.rbpl.example.Model.EmailAddress
import net.daldato.rbpl.example.process.EmailConfirmationProcess.{ConfirmationTimerID, ExpectConfimationLinkClickedTaskName, SendConfirmationEmailTaskName, StartData}
import net.daldato.rbpl.example.process.SendConfirmationEmailTask.SendConfirmationEmailTaskActivator
import shapeless.{::, HNil}

import scala.concurrent.duration.FiniteDuration

object EmailConfirmationProcess {

  /**
   * These task names must match the names given to Initializer, since StopTask later finds the
   * waiting task by its name.
   */
  val SendConfirmationEmailTaskName          = "SendConfirmationEmailTask"
  val ExpectConfimationLinkClickedTaskName   = "ExpectConfimationLinkClickedTask"
  /**
   * Compared against TimerExpired.timerId, so an expiry from any other timer matches no case here.
   */
  val ConfirmationTimerID = "ConfirmationTimer"

  /**
   * emailAddress seeds the first task; awaitDuration sets how long the link may go unclicked once
   * the email is sent.
   */
  case class StartData(emailAddress: EmailAddress, awaitDuration: FiniteDuration)

  implicit val activator: ProcessActivator[EmailConfirmationProcess.StartData] = new ProcessActivator[EmailConfirmationProcess.StartData] {
    // Props is built by reflection from classOf, so the constructor must keep taking (context,
    // initializer) in this order.
    override def propsFor(context: ProcessContext, initializer: Initializer[EmailConfirmationProcess.StartData])(): Props =
      Props(classOf[EmailConfirmationProcess], context, initializer)
  }
}

/**
 * The process starts with one task, the email sender, initialised with the start email address.
 */
class EmailConfirmationProcess(
  val ctx:         ProcessContext,
  val initializer: Initializer[StartData]
) extends BaseProcess(
  Initializer(SendConfirmationEmailTaskName, initializer.payload.emailAddress) :: HNil,
  Some(initializer)
) {

  override def predicateArgument: Any = None
  /**
   * Replayed events are not handled, so recovery rebuilds no state in this class.
   */
  override def receiveRecover: Receive = Actor.emptyBehavior

  /**
   * EmailSent starts the link-waiting task with the email's token and starts the timer.
   * LinkClicked ends the process as a success. A matching TimerExpired stops the waiting task by
   * name rather than as the current task, then ends the process as a failure.
   */
  override def receiveCommand: Receive = {

    //--------------------------------------------------------------------------
    case evt: SendConfirmationEmailTask.EmailSent =>

    //--------------------------------------------------------------------------
      persistAndHandleResult(evt)(res => log.info(s"SendConfirmationEmailTask - result: {}", res))
        .andThen(
          StopCurrentTask(),
          StartNewTask(
            "confirmation email sent",
            Initializer(ExpectConfimationLinkClickedTaskName, evt.token)
          )(ExpectConfimationLinkClickedTask.ExpectConfimationLinkClickedTaskActivator),
          StartTimer(ConfirmationTimerID, initializer.payload.awaitDuration),
        )

    //--------------------------------------------------------------------------
    case evt: ExpectConfimationLinkClickedTask.LinkClicked =>
    //--------------------------------------------------------------------------
      persistAndHandleResult(evt)(res => log.info(s"PROCESS SUCESSFUL: ExpectConfimationLinkClickedTask - result: {}", res))
        .andThen(
          StopCurrentTask(),
          StopTimer(ConfirmationTimerID),
          StopProcess()
      )

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    case evt: TimerExpired if evt.timerId == ConfirmationTimerID => // ConfirmationTimerID reached
    //--------------------------------------------------------------------------
      persistAndHandleResult(evt)(res => log.info(s"PROCESS FAILURE: TimerTask.TimerExpired - result: {}", res))
        .andThen(
          StopTask(ExpectConfimationLinkClickedTaskName),
          StopTimer(ConfirmationTimerID),
          StopProcess()
        )

    //--------------------------------------------------------------------------
  }
}

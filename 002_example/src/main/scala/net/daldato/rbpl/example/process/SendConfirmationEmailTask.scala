/*
 * Models sending a confirmation email as an actor task that writes the message to the log. The
 * implicit activator builds the actor's Props from an EmailAddress initializer. On Initialize, the
 * actor creates a token and reports it to its parent process as an EmailSent result.
 */
package net.daldato.rbpl.example.process

import java.util.UUID

import akka.actor.{ Actor, ActorLogging, Props }
import net.daldato.rbpl.core.process.ProcessContext
import net.daldato.rbpl.core.task.ResultId
import net.daldato.rbpl.core.task.{ Task, TaskActivator, TaskContext, TaskDescriptor, TaskResult }
import net.daldato.rbpl.core.Initializer
import net.daldato.rbpl.example.Model.{ ConfirmationToken, EmailAddress }

object SendConfirmationEmailTask {

  /**
   * The description shows only the token and leaves out the context and result id.
   */
  case class EmailSent(token: ConfirmationToken, taskContext: TaskContext, resultId: ResultId) extends TaskResult {
    override def description: String = s"EmailSent(token=$token)"
  }

  /**
   * Being implicit, this is found wherever a TaskActivator[EmailAddress] is required.
   */
  implicit val SendConfirmationEmailTaskActivator: TaskActivator[EmailAddress] =
    new TaskActivator[EmailAddress] {
      override def propsFor(
      processContext: ProcessContext,
      taskContext: TaskContext,
      i: Initializer[EmailAddress])(): Props = {
        // Props matches its arguments against the constructor reflectively, so they must stay in
        // order: descriptor first, then initializer.
        Props(
          classOf[SendConfirmationEmailTask],
          TaskDescriptor(i.name, processContext, taskContext, i.description),
          i)
      }
    }
}

class SendConfirmationEmailTask(
    val descriptor: TaskDescriptor,
    i: Initializer[EmailAddress]) extends Actor with ActorLogging with Task {

  import SendConfirmationEmailTask.EmailSent

  def receive: Receive = {
    case Initialize ⇒

      // Each Initialize draws a new random UUID, so a repeated Initialize produces a different
      // token.
      val token = ConfirmationToken(UUID.randomUUID())

      // The two {} placeholders are filled in order: the recipient address, then the token text.
      log.info(
        "\nto: {}\n" +
          "Dear user, please click on the link below to confirm your email address.\n" +
          "http://localhost:XXX/{}", i.payload.address, token.token.toString)

      // Tags the result with this task's context and a newly created ResultId.
      parentProcess ! EmailSent(token, descriptor.context, ResultId.create())
  }
}

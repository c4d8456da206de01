/*
 * Round-trips each kind of event the journal stores through Akka's SerializationExtension and
 * asserts that the result equals the input. The events cover task starts with example and timer
 * initializers, task stops, timer end times and expiries, process start and finish, and the
 * example tasks' results. Each of these must be bound to BaseProcessSerializer. A second group of
 * messages only has to round-trip, with whatever serializer the system picks for it.
 */
package net.daldato.rbpl.core.process

import java.time.Instant

import akka.actor.ActorSystem
import akka.serialization.SerializationExtension
import akka.testkit.TestKit
import net.daldato.rbpl.core.Initializer
import net.daldato.rbpl.core.process.ProcessPrivateApi._
import net.daldato.rbpl.core.process.serialization.BaseProcessSerializer
import net.daldato.rbpl.core.task.{ResultId, TaskContext, TaskId, TimerTask}
import net.daldato.rbpl.core.task.TimerTask.{EndTime, TimerExpired}
import net.daldato.rbpl.example.Model.{ConfirmationToken, EmailAddress}
import net.daldato.rbpl.example.process._
import org.scalatest.{BeforeAndAfterAll, FlatSpecLike, Matchers}

import scala.concurrent.duration._

// In this package because the events of the core are private to it.
class SerializationSpec extends TestKit(ActorSystem("SerializationSpec")) with FlatSpecLike with Matchers with BeforeAndAfterAll {

  override def afterAll(): Unit = TestKit.shutdownActorSystem(system)

  "The journal's events" should "read back equal after the actor system's serialization" in {
    val tc = TaskContext(TaskId.create(), Some(ResultId.create()), Some("confirmation email sent"))
    val pc = ProcessContext(ProcessId.create, CorrelationId("a@example.com"), ProcessName("EmailConfirmation"), "start")
    val token = ConfirmationToken(java.util.UUID.randomUUID())
    val events: Seq[AnyRef] = Seq(
      StartTask(Initializer("SendConfirmationEmailTask", EmailAddress("a@example.com")), "i", "a", TaskContext(TaskId.create(), None, None)),
      StartTask(Initializer("ExpectConfimationLinkClickedTask", token), "i", "a", tc),
      StartTask(TimerTask("ConfirmationTimer", 5.seconds), "i", "a", tc),
      StopTask(TaskId.create(), "LinkClicked"),
      EndTime(Instant.ofEpochMilli(1500000000123L)),
      TimerExpired("ConfirmationTimer", tc, ResultId.create()),
      ProcessRepoPrivateApi.ProcessStarted(Initializer("EmailConfirmation", EmailConfirmationProcess.StartData(EmailAddress("a@example.com"), 200.millis)), "i", "a", pc),
      ProcessRepo.ProcessFinished(CorrelationId("a@example.com")),
      SendConfirmationEmailTask.EmailSent(token, tc, ResultId.create()),
      ExpectConfimationLinkClickedTask.LinkClicked(tc, ResultId.create())
    )
    // These are not required to use BaseProcessSerializer; only their round trip is checked.
    val javaSerialized = Seq(StopTaskByName("ExpectConfimationLinkClickedTask", "expired"), StopTimer("ConfirmationTimer", "expired"), StopProcess)
    val serialization = SerializationExtension(system)

    (events ++ javaSerialized) foreach { e =>
      // The serializer is chosen by the configured bindings for the value's class.
      val serializer = serialization.findSerializerFor(e)
      // Only values of the first group must be bound to BaseProcessSerializer.
      if (events contains e) serializer shouldBe a[BaseProcessSerializer]
      val bytes = serializer.toBinary(e)
      // The manifest is computed the way Akka computes it for this serializer and value, so a
      // serializer that needs it to rebuild the class gets the same one; get throws if
      // deserialization failed.
      serialization.deserialize(bytes, serializer.identifier, akka.serialization.Serializers.manifestFor(serializer, e)).get shouldBe e
    }
  }
}

/*
 * Walks EmailConfirmationProcess through a successful confirmation using ProcessTestScope. Results
 * are sent by hand, and each task start and stop, the timer and the process's end are read from
 * processProbe in order. TestableEmailConfirmationProcess provides the probe and genericTaskProbe
 * members that ProcessTestable requires. Finally the process's history is dumped as an HTML page
 * into HistoryDotRenderer's temporary directory.
 */
package net.daldato.rbpl.example.process

import java.io.File
import java.nio.file.Files
import java.util.UUID

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.testkit.{TestKit, TestProbe}
import com.typesafe.config.ConfigFactory
import net.daldato.rbpl.core.Initializer
import net.daldato.rbpl.core.process.{HistoryDotRenderer, ProcessContext}
import net.daldato.rbpl.core.task.ResultId
import net.daldato.rbpl.core.testsupport.{ProcessTestScope, ProcessTestable}
import net.daldato.rbpl.example.Model.{ConfirmationToken, EmailAddress}
import net.daldato.rbpl.example.process.EmailConfirmationProcess._
import org.scalatest.{BeforeAndAfterAll, FlatSpecLike, Matchers}
import org.scalatest.concurrent.Eventually

import scala.concurrent.duration._

/** The process under test, as a caller mixes ProcessTestable in: its tasks are the genericTaskProbe. */
class TestableEmailConfirmationProcess(c: ProcessContext, i: Initializer[StartData], val probe: ActorRef, val genericTaskProbe: ActorRef)
  extends EmailConfirmationProcess(c, i) with ProcessTestable

/**
 * A journal directory of its own keeps this spec's persisted process apart from those of other
 * runs.
 */
class TestableEmailConfirmationProcessSpec extends TestKit(ActorSystem("TestableEmailConfirmationProcessSpec", ConfigFactory
  .parseString(s"""akka.persistence.journal.leveldb.dir = "${Files.createTempDirectory("journal")}"""").withFallback(ConfigFactory.load())))
  with FlatSpecLike with Matchers with BeforeAndAfterAll with Eventually {

  override def afterAll(): Unit = TestKit.shutdownActorSystem(system)

  "ProcessTestScope" should "read an EmailConfirmationProcess's task starts and stops, its timer and its end" in new ProcessTestScope {
    val init = Initializer("EmailConfirmationProcess", StartData(EmailAddress("erin@example.com"), 5.seconds))
    // The fourth argument is a throwaway probe, so whatever task messages reach it go unchecked.
    val p = system.actorOf(Props(new TestableEmailConfirmationProcess(processContext, init, processProbe.ref, TestProbe().ref)))

    val send = expectTaskStarted(SendConfirmationEmailTaskName)
    // The result carries send's context; the process is expected to stop that task and then start
    // the link task and the timer.
    p ! SendConfirmationEmailTask.EmailSent(ConfirmationToken(UUID.randomUUID()), send.context, ResultId.create())
    expectTaskStopped(send)
    val link = expectTaskStarted(ExpectConfimationLinkClickedTaskName)
    expectTimerStarted(ConfirmationTimerID)

    // After the click, the link task, the timer and then the process itself are expected to stop,
    // in that order.
    p ! ExpectConfimationLinkClickedTask.LinkClicked(link.context, ResultId.create())
    expectTaskStopped(link)
    expectTimerStopped(ConfirmationTimerID)
    expectProcessStopped(processContext.processId, processContext.correlationId)

    // A random suffix keeps each run's page name distinct in the shared temporary directory.
    val postfix = s"-${UUID.randomUUID()}"
    new File(HistoryDotRenderer.TempDirName, "viz.js").delete() // so that toHtml copies it from the library's jar
    dumpHistory(p, postfix)
    // The page is checked with eventually, since it may appear only after dumpHistory returns.
    eventually(new File(HistoryDotRenderer.TempDirName, s"EmailConfirmationProcess$postfix.html") should exist)
  }
}

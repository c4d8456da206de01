/*
 * Runs EmailConfirmationProcess end to end through ProcessRepo and its real tasks. Each run uses a
 * fresh actor system over a LevelDB journal in a temporary directory. Outcomes are read from the
 * process's INFO log lines, captured with EventFilter, and a process counts as ended once the repo
 * no longer finds its correlation id. The restart test reuses one journal across two systems, so
 * the second system carries on with the process the first left unfinished.
 */
package net.daldato.rbpl.example

import java.nio.file.{Files, Path}

import akka.actor.ActorSystem
import akka.pattern.ask
import akka.testkit.{EventFilter, TestKit, TestProbe}
import akka.util.Timeout
import com.typesafe.config.ConfigFactory
import net.daldato.rbpl.core.Initializer
import net.daldato.rbpl.core.process.{CorrelationId, ProcessRepo}
import net.daldato.rbpl.core.process.ProcessRepo.{FindWithCorrelationId, FinderResult, NewProcessStarted, StartNewProcess}
import net.daldato.rbpl.example.Model.EmailAddress
import net.daldato.rbpl.example.process.EmailConfirmationProcess
import org.scalatest.{FlatSpec, Matchers}
import org.scalatest.concurrent.Eventually

import scala.concurrent.Await
import scala.concurrent.duration._

/** The example's processes through ProcessRepo and the real tasks, on a LevelDB journal. */
class EmailConfirmationProcessSpec extends FlatSpec with Matchers with Eventually {

  implicit val timeout: Timeout = Timeout(3.seconds)

  def withSystem[T](journal: Path)(f: ActorSystem => T): T = {
    // EventFilter can intercept log events only when TestEventListener is the logger. Every other
    // setting falls back to the loaded config.
    val system = ActorSystem("EmailConfirmationProcessSpec", ConfigFactory.parseString(
      s"""akka.loggers = ["akka.testkit.TestEventListener"]
         |akka.persistence.journal.leveldb.dir = "$journal"""".stripMargin).withFallback(ConfigFactory.load()))
    // The system is shut down even when f throws.
    try f(system) finally TestKit.shutdownActorSystem(system)
  }

  def start(address: String, awaitDuration: FiniteDuration)(implicit system: ActorSystem): NewProcessStarted = {
    val probe = TestProbe()
    val init = Initializer("EmailConfirmationProcess", EmailConfirmationProcess.StartData(EmailAddress(address), awaitDuration))
    // The reply goes to a fresh probe, because this spec is not a TestKit and has no test actor.
    Await.result(ProcessRepo(system), 3.seconds).tell(StartNewProcess(CorrelationId(address), init)(EmailConfirmationProcess.activator), probe.ref)
    probe.expectMsgType[NewProcessStarted]
  }

  def find(address: String)(implicit system: ActorSystem): FinderResult =
    // The reply is cast, so any other reply type throws a ClassCastException here.
    Await.result(ProcessRepo(system).flatMap(_ ? FindWithCorrelationId(CorrelationId(address)))(system.dispatcher), 3.seconds).asInstanceOf[FinderResult]

  def runsToEnd(address: String, awaitDuration: FiniteDuration, logged: String): Unit =
    withSystem(Files.createTempDirectory("journal")) { implicit system =>
      // intercept runs the start, then waits until exactly one INFO event beginning with logged
      // has been seen, and fails otherwise.
      EventFilter.info(start = logged, occurrences = 1).intercept(start(address, awaitDuration))
      // eventually retries until the repo no longer finds the process.
      eventually(find(address) shouldBe FinderResult(None))
    }

  "An EmailConfirmationProcess" should "end as a success when the link is clicked" in
    // Five seconds leaves time for the link to be clicked, so the success line is logged.
    runsToEnd("alice@example.com", 5.seconds, "PROCESS SUCESSFUL")

  it should "end as a failure when its timer expires first" in
    // 100 ms is shorter than the click takes, so the timer expires first.
    runsToEnd("bob@example.com", 100.millis, "PROCESS FAILURE")

  it should "run on after a restart, its timer firing at the persisted end time" in {
    val journal = Files.createTempDirectory("journal")
    // stopped after the link task and the 1 s timer started, before the click (200 ms)
    withSystem(journal) { implicit system =>
      EventFilter.info(start = "Setting endTime", occurrences = 1).intercept(start("carol@example.com", 1.second))
    }
    // Waits past the one-second timer's persisted end time while no system is running.
    Thread.sleep(1000)
    // The end time has passed: the restarted timer fires at once, before the restarted link task clicks.
    withSystem(journal) { implicit system =>
      // Resolving the repo in the new system is what makes it restart the unfinished process.
      EventFilter.info(start = "PROCESS FAILURE", occurrences = 1).intercept(ProcessRepo(system))
      eventually(find("carol@example.com") shouldBe FinderResult(None))
    }
  }
}

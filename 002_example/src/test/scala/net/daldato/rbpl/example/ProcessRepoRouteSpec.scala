/*
 * Exercises the repo's HTTP API through Route.seal, so rejections become status codes. It covers
 * listing active process ids, listing a process's active tasks, and the 401 and 404 answers. Basic
 * credentials are checked against PrincipalProviderStandIn, which runs under
 * PrincipalProvider.ACTORNAME. Scheduled messages run only when the test triggers them, so a
 * started process stays active across requests.
 */
package net.daldato.rbpl.example

import java.nio.file.Files

import akka.actor.Props
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.model.headers.BasicHttpCredentials
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.testkit.ScalatestRouteTest
import akka.testkit.TestProbe
import net.daldato.rbpl.core.Initializer
import net.daldato.rbpl.core.env.PrincipalProvider
import net.daldato.rbpl.core.process.{CorrelationId, ProcessRepo}
import net.daldato.rbpl.core.process.ProcessRepo.{NewProcessStarted, StartNewProcess}
import net.daldato.rbpl.example.Model.EmailAddress
import net.daldato.rbpl.example.process.EmailConfirmationProcess
import net.daldato.rbpl.front.ProcessRepoRoute
import net.daldato.rbpl.stubs.PrincipalProviderStandIn
import org.scalatest.{FlatSpec, Matchers}

import scala.concurrent.duration._

class ProcessRepoRouteSpec extends FlatSpec with Matchers with ScalatestRouteTest {

  // Scheduled messages wait for timePasses, so the link is never clicked and the process stays active.
  override def testConfigSource =
    // A new temporary journal for each run keeps processes persisted by earlier runs out of the
    // list.
    s"""akka.scheduler.implementation = "akka.testkit.ExplicitlyTriggeredScheduler"
       |akka.persistence.journal.leveldb.dir = "${Files.createTempDirectory("journal")}"""".stripMargin

  system.actorOf(Props[PrincipalProviderStandIn], PrincipalProvider.ACTORNAME)
  val admin = BasicHttpCredentials("admin", "secret")
  /**
   * Sealing turns rejections into responses, so missing credentials give 401 and an unknown
   * process gives 404 instead of leaving the request unhandled.
   */
  val api = Route.seal(new ProcessRepoRoute {}.route)

  "The repo's HTTP API" should "list the active processes and their tasks to a known principal" in {
    // This call is made before any process starts, and only its status is checked.
    Get("/processes") ~> addCredentials(admin) ~> api ~> check(status shouldBe StatusCodes.OK)
    val probe = TestProbe()
    val init = Initializer("EmailConfirmationProcess", EmailConfirmationProcess.StartData(EmailAddress("dave@example.com"), 5.seconds))
    ProcessRepo(system).foreach(_.tell(StartNewProcess(CorrelationId("dave@example.com"), init)(EmailConfirmationProcess.activator), probe.ref))
    val started = probe.expectMsgType[NewProcessStarted]
    Get("/processes") ~> addCredentials(admin) ~> api ~> check {
      // The list must hold exactly the one started id, so no other process may be started in this
      // system.
      responseAs[String] shouldBe s"""[ "${started.ctx.processId.id}" ]"""
    }
    Get("/processes/dave@example.com/activeTasks") ~> addCredentials(admin) ~> api ~> check {
      // The alternation accepts whichever of the two tasks is currently active.
      responseAs[String] should include regex "SendConfirmationEmailTask|ExpectConfimationLinkClickedTask"
    }
  }

  it should "answer 401 without or with wrong credentials and 404 for an unknown process" in {
    Get("/processes") ~> api ~> check(status shouldBe StatusCodes.Unauthorized)
    // A known user with a wrong password is refused in the same way as a request without
    // credentials.
    Get("/processes") ~> addCredentials(BasicHttpCredentials("admin", "wrong")) ~> api ~> check(status shouldBe StatusCodes.Unauthorized)
    // No process has "nobody" as its correlation id, so the lookup rejects and the sealed route
    // answers 404.
    Get("/processes/nobody/activeTasks") ~> addCredentials(admin) ~> api ~> check(status shouldBe StatusCodes.NotFound)
  }
}

/*
 * Route tests for the front layer using Akka HTTP's ScalatestRouteTest. They cover three things:
 * ProcessRoute nesting a process's route under its segment, the directive that resolves a process
 * actor from a correlation id, and the directive that rewrites a placeholder domain in response
 * bodies. The directive traits are instantiated anonymously with the spec's own actor system and
 * executor.
 */
package net.daldato.rbpl.front

import akka.actor.ActorSystem
import akka.http.scaladsl.model.{ContentTypes, HttpEntity, Uri}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.testkit.ScalatestRouteTest
import akka.stream.scaladsl.Source
import akka.util.ByteString
import net.daldato.rbpl.core.process.{CorrelationId, SampleProcess}
import net.daldato.rbpl.util.front.BasicLocationAwareDirective
import org.scalatest.{FlatSpec, Matchers}

import scala.concurrent.ExecutionContext

class FrontSpec extends FlatSpec with Matchers with ScalatestRouteTest {

  /**
   * Lets the anonymous instances below reach the spec's system and executor while they define
   * implicit members of the same names.
   */
  val spec = this

  "ProcessRoute" should "run its route below processNameSegment, under the base URL plus segment" in {
    val processes = new ProcessRoute {
      implicit val system: ActorSystem = spec.system
      implicit val ec: ExecutionContext = spec.executor
      val processNameSegment = "samples"
      def processRoute = path("inner")(complete("inner"))
    }
    Get("/samples/inner") ~> processes.route ~> check(responseAs[String] shouldBe "inner")
    // Without the segment the inner path doesn't match, so the request is left unhandled rather
    // than answered.
    Get("/inner") ~> processes.route ~> check(handled shouldBe false)
    // forSegment appends the segment and a trailing slash to the base URL.
    BasePathBuilder.forSegment("samples") shouldBe Uri("http://portal.test/samples/")
  }

  "processActorByCId" should "extract the process actor of a known id and reject an unknown one" in {
    // The process is started through the repo first so the directive can find it under this id;
    // its actor is named "Sample-" plus the process id.
    val ctx = SampleProcess.start("c-front")
    val directive = new ProcessActorDirective {
      implicit val system: ActorSystem = spec.system
      implicit val ec: ExecutionContext = spec.executor
    }
    Get() ~> directive.processActorByCId(CorrelationId("c-front"))(a => complete(a.path.name)) ~> check {
      responseAs[String] shouldBe s"Sample-${ctx.processId.id}"
    }
    // An unknown id rejects, so the inner route never completes.
    Get() ~> directive.processActorByCId(CorrelationId("unknown"))(_ => complete("found")) ~> check(handled shouldBe false)
  }

  "withLocationAwareDomain" should "replace dummy.test in strict and streamed bodies" in {
    val domain = new BasicLocationAwareDirective { def actualDomainName = "example.org" }
    Get() ~> domain.withLocationAwareDomain(complete("at http://dummy.test/")) ~> check {
      responseAs[String] shouldBe "at http://example.org/"
    }
    // The placeholder is split across the two chunks, so the rewrite has to work across chunk
    // boundaries. The declared length 25 is 19 bytes plus 6.
    val streamed = HttpEntity.Default(ContentTypes.`text/plain(UTF-8)`, 25, Source(List(ByteString("a dummy.test\nb dumm"), ByteString("y.test"))))
    Get() ~> domain.withLocationAwareDomain(complete(streamed)) ~> check {
      responseAs[String] shouldBe "a example.org\nb example.org"
    }
  }
}

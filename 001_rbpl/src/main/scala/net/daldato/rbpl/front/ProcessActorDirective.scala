/*
 * Turns a correlation id into a directive that hands the matching process actor to the inner
 * route. It waits for the process repository, asks it for the process and rejects the request when
 * nothing usable comes back. Classes that mix it in must supply the actor system and execution
 * context.
 */
package net.daldato.rbpl
package front

import akka.actor.{ ActorRef, ActorSystem }
import akka.http.scaladsl.server._
import akka.http.scaladsl.server.Directives._
import core.process.{ CorrelationId, ProcessRepo }

import scala.concurrent.ExecutionContext
import scala.util.{ Failure, Success }

trait ProcessActorDirective {

  implicit val system: ActorSystem
  implicit val ec: ExecutionContext

  def processActorByCId(correlationId: CorrelationId): Directive1[ActorRef] = {
    import ProcessRepo._
    import akka.pattern.ask

    // An ask that gets no reply within 500 ms fails the future too, so a slow repository also ends
    // in a rejection rather than an error.
    implicit val timeout: akka.util.Timeout = akka.util.Timeout(500, java.util.concurrent.TimeUnit.MILLISECONDS)

    onSuccess(ProcessRepo(system)).flatMap { pr =>
      val f = (pr ? FindWithCorrelationId(correlationId)).map {
        case FinderResult(Some((_, processActor))) => processActor
      }

      // An unknown correlation id fails the future and ends in a rejection
      onComplete(f).flatMap {
        case Success(ar) => extract(_ => ar)
        case Failure(_)  => reject
      }
    }
  }

}

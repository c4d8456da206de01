/*
 * Serves JSON under the "processes" prefix, behind HTTP basic authentication. GET
 * processes/<id>/activeTasks waits for the process repository, asks it for the process with that
 * correlation id, then asks that process actor for its active tasks. GET processes asks the
 * repository for every process and returns their process ids. Credentials are checked by asking a
 * principal provider actor for the principal with the given identifier and verifying the supplied
 * password against that principal's stored one.
 */
package net.daldato.rbpl.front

import akka.actor.{ActorRef, ActorSystem}
import akka.http.scaladsl.server._
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.directives.{AuthenticationDirective, Credentials}
import akka.util.Timeout
import de.heikoseeberger.akkahttpplayjson.PlayJsonSupport
import net.daldato.rbpl.core.env
import net.daldato.rbpl.core.env.PrincipalProvider.Principal
import net.daldato.rbpl.core.env.{PrincipalProvider, PrincipalProviderAccessor}
import net.daldato.rbpl.core.process.Process.{ActiveTasks, AllActiveTasks}
import net.daldato.rbpl.core.process.{CorrelationId, ProcessRepo}
import net.daldato.rbpl.core.process.Serializers._
import net.daldato.rbpl.core.task.Serializers._

import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContextExecutor, Future}

trait ProcessRepoRoute extends PlayJsonSupport {

  /**
   * Applies to the repository and process asks in the route. The authenticator sets its own 5
   * second timeout instead.
   */
  implicit val timeout: Timeout = Timeout(500, java.util.concurrent.TimeUnit.MILLISECONDS)

  def route(implicit system: ActorSystem): Route = {
    implicit val executionContext: ExecutionContextExecutor = system.dispatcher
    import ProcessRepo.{FindAllPredicate, FindWithCorrelationId, FindWithPredicate, FinderResult, FinderResults}
    import akka.pattern.ask

    pathPrefix("processes") {
      authenticatePrincipal(system) {
        _ =>
          path(Segment / "activeTasks") {
            cId =>
              get {
                onSuccess(ProcessRepo(system)) {
                  pr =>
                    // A reply of another type or a timeout fails the future, and onSuccess then
                    // passes the exception to exception handling rather than rejecting.
                    onSuccess((pr ? FindWithCorrelationId(CorrelationId(cId))).mapTo[FinderResult]) {
                      fr =>
                        fr.maybeProcess match {
                          // An unknown correlation id rejects, so the request falls through to
                          // other routes or ends as not found.
                          case None => reject
                          case Some(p) =>
                            onSuccess((p._2 ? AllActiveTasks).mapTo[ActiveTasks]) {
                              // Each task maps to a (name, second value) pair, and only the name
                              // is kept, e.g. id -> (n, x) becomes (id, n).
                              ats => complete(ats.ts.map { case (id, (n, _)) => (id, n) }.toList)
                            }
                        }
                    }
                }
              }
          } ~
            pathEnd {
              get {
                onSuccess(ProcessRepo(system)) {
                  pr =>
                    onSuccess((pr ? FindWithPredicate(FindAllPredicate)).mapTo[FinderResults]) {
                      fr => complete(fr.maybeProcesses.map(_._1.processId))
                    }
                }
              }
            }
      }
    }
  }



  def authenticatePrincipal(implicit system: ActorSystem, ps: Option[ActorRef] = None): AuthenticationDirective[env.PrincipalProvider.Principal] =
    authenticateBasicAsync(realm = "Participants",
      authenticator = credentials => principalAuthenticator(credentials))

  private def principalAuthenticator(credentials: Credentials)(implicit system: ActorSystem): Future[Option[PrincipalProvider.Principal]] = {
    implicit val ec: ExecutionContextExecutor = system.dispatcher
    implicit val timeout: akka.util.Timeout = akka.util.Timeout(5.seconds)

    credentials match {
      // Only supplied credentials are looked up. A request without credentials gets None at the
      // fallback case, which makes the directive reject with a basic auth challenge.
      case p: Credentials.Provided =>
        val id = p.identifier

        PrincipalProviderAccessor().flatMap { a =>
          (akka.pattern.ask(a) ? PrincipalProvider.GetPrincipal(id))
            .map[Option[env.PrincipalProvider.Principal]] {
              // Check the password
              case principal: Principal if p.verify(principal.pw) => Some(principal)
              // A wrong password or any reply that is not a Principal yields None, so the request
              // is rejected.
              case _ => None
            }
        }

      case _ => Future.successful(None)
    }
  }

}

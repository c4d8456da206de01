package net.daldato.rbpl.core.env

import java.util.concurrent.TimeUnit
import akka.actor.ActorRef
import akka.actor.ActorSystem
import akka.util.Timeout
import scala.concurrent.Future
import scala.util.Failure

object PrincipalProviderAccessor {

  /**
   * Used implicitly by resolveOne; a lookup not answered within 300 ms fails with
   * AskTimeoutException.
   */
  implicit val timeout: Timeout = Timeout(300, TimeUnit.MILLISECONDS)

  /**
    * Resolve the ActorRef of [[PrincipalProvider]]. The returned Future might
    * fail with ActorNotFound exception or with AskTimeoutException.
    */
  def apply()(implicit system: ActorSystem): Future[ActorRef] = {

    import system.dispatcher

    val fa = system.actorSelection("/user/" + PrincipalProvider.ACTORNAME).resolveOne
    // This only logs; callers still get the failure through fa.
    fa onComplete {
      case Failure(_) =>
        system.log.error("PrincipalProvider can not be resolved! Not running?")
      case _ =>
    }

    fa
  }
}

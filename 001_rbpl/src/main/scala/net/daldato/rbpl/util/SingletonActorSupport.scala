/*
 * Looks up the actor at /user/ACTORNAME and creates it on first use. Each call to apply starts a
 * short-lived resolver actor. It first asks that path to identify itself and creates the actor
 * only when nothing answers. If another caller wins the race to create it, the resolver looks it
 * up again. The result is passed back through a promise, and then the resolver stops itself.
 */
package net.daldato.rbpl
package util

import java.util.concurrent.TimeUnit

import akka.actor.{Actor, ActorIdentity, ActorNotFound, ActorRef, ActorSystem, Identify, InvalidActorNameException, Props}

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{Future, Promise}
import scala.util.{Failure, Success, Try}

trait SingletonActorSupport {

  val ACTORNAME: String
  protected def newActorProps(implicit system: ActorSystem): Props

  /**
   * f runs on the system dispatcher once the future completes; on failure f is not called, and the
   * error is logged and rethrown inside the callback.
   */
  def withActor(f: ActorRef => Unit)(implicit system: ActorSystem): Unit = {
    import system.dispatcher

    apply.onComplete {
      case Success(a) => f(a)
      case Failure(t) =>
        system.log.error(t, "withActor: unexpected failure")
        throw t
    }
  }

  def apply(implicit system: ActorSystem): Future[ActorRef] = {
    val p: Promise[ActorRef] = Promise()
    system.actorOf(Props(new RetryingResolverCreator(p)))
    p.future
  }

  class RetryingResolverCreator(p: Promise[ActorRef]) extends Actor {

    case object Resolve
    case object Create

    val reqId = java.util.UUID.randomUUID()
    val maxRetries: Int = 10
    /**
     * Counts delayed resolve retries after creation failed; once it reaches 10, the promise fails
     * with ActorNotFound.
     */
    var retryCount: Int = 0

    def selection = {
      context.system.actorSelection(s"/user/$ACTORNAME")
    }

    def completeWithSuccess(ref: ActorRef): Unit = {
      p.success(ref)
      context.stop(self)
    }

    def completeWithFailure(t: Throwable): Unit = {
      p.failure(t)
      context.stop(self)
    }

    def receive: Receive = tryResolveExisting

    def tryResolveExisting: Receive = {
      case Resolve =>
        context.system.log.debug("tryResolveExisting({})", reqId)
        selection ! Identify(1)

      // Both states use the same Identify id, so a reply carrying a ref means the name is already
      // bound.
      case ActorIdentity(1, Some(a)) =>
        context.system.log.debug("tryResolveExisting({}) - identified", reqId)
        completeWithSuccess(a)

      case _: ActorIdentity =>
        context.system.log.debug("tryResolveExisting({}) - not identified, request creation", reqId)
        context.become(tryCreateNewActor)
        self ! Create
    }

    def tryCreateNewActor: Receive = {
      case Create =>
        Try(context.system.actorOf(newActorProps(context.system), ACTORNAME)) match {
          case Success(a) =>
            context.system.log.debug("tryCreateNewActor({}) - new actor created", reqId)
            completeWithSuccess(a)

          // Another resolver created the name between the identify and this create, so the
          // existing actor is looked up instead.
          case Failure(_: InvalidActorNameException) =>
            context.system.log.debug("tryCreateNewActor({}) - actor exists, retry resolve", reqId)
            self ! Resolve // actor already exists: retry resolution

          case Failure(t) =>
            completeWithFailure(t)
        }

      case Resolve =>
        selection ! Identify(1)

      case ActorIdentity(1, Some(a)) =>
        context.system.log.debug("tryCreateNewActor({}) - existing actor resolved", reqId)
        completeWithSuccess(a)

      case id: ActorIdentity =>
        context.system.log.debug("tryCreateNewActor({}) - resolve failed: {}", reqId, id)

        // retry resolution after a short delay, up to maxRetries times
        if (retryCount < maxRetries) {
          retryCount += 1
          context.system.log.debug("tryCreateNewActor({}) - retry resolve, retryCount={}", reqId, retryCount)

          import context.dispatcher
          context.system.scheduler.scheduleOnce(FiniteDuration(100, TimeUnit.MILLISECONDS), self, Resolve)
        } else {
          completeWithFailure(ActorNotFound(selection))
        }
    }

    /**
     * The resolver sends itself Resolve here, so it needs no outside message to begin.
     */
    override def preStart(): Unit = {
      super.preStart()
      self ! Resolve
    }
  }
}

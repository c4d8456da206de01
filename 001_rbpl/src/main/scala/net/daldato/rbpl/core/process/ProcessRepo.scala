/*
 * Keeps a persistent registry of running process actors, keyed by correlation id. StartNewProcess
 * persists a ProcessStarted event, spawns the child through the activator named in that event, and
 * replies with the new context. ProcessFinished is persisted before the child is stopped and
 * removed. During replay, started events are collected and finished ones are removed, and whatever
 * remains is restarted at RecoveryCompleted. Finder requests answer from the in-memory map or ask
 * every child to check a predicate.
 */
package net.daldato.rbpl
package core.process

import akka.actor.{ActorLogging, ActorRef, ActorSystem, Props}
import akka.pattern.ask
import akka.persistence.{PersistentActor, RecoveryCompleted}
import akka.util.Timeout
import core.{Initializer, Message, Repository}
import util.SingletonActorSupport

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Success}

object ProcessRepo extends SingletonActorSupport {
  import Message._

  val ACTORNAME: String = "ProcessRepo"

  protected def newActorProps(implicit system: ActorSystem): Props = Props[ProcessRepo]

  /**
   * Bounds each ask in FindWithPredicate; one slow child fails the whole search, which then
   * replies with an empty result.
   */
  implicit val timeout = Timeout(1.second)

  type Predicate = PartialFunction[Any, Boolean]
  val FindAllPredicate: Predicate = { case _ => true }

  // ---------------------------------------------------------------------------
  //  P U B L I C      P R O T O C O L
  // ---------------------------------------------------------------------------
  case class StartNewProcess[P, A <: ProcessActivator[P]](
      cId: CorrelationId,
      initializer: Initializer[P]
  )(implicit val activator: A)
      extends Request[NewProcessStarted]
  case class NewProcessStarted(ctx: ProcessContext) extends Reply

  case class ProcessFinished(cId: CorrelationId) extends Event

  case class FindWithCorrelationId(cId: CorrelationId) extends Request[FinderResult]
  case class FinderResult(maybeProcess: Option[(ProcessContext, ActorRef)]) extends Reply

  case class FindWithPredicate(p: Predicate) extends Request[FinderResults]
  case class FinderResults(maybeProcesses: Seq[(ProcessContext, ActorRef)]) extends Reply
}

private[core] class ProcessRepo
    extends PersistentActor
    with ActorLogging
    with Repository {
  import ProcessRepo._
  import Process.CheckPredicate

  implicit val system = context.system
  override def persistenceId: String = self.path.toStringWithoutAddress

  /**
   * Not persisted itself. It is rebuilt by startProcess when leftover processes are restarted
   * after recovery.
   */
  var activeProcessesByCorrelationId = Map.empty[CorrelationId, (ProcessContext, ActorRef)]

  override def receiveRecover: Receive = {
    case ps: ProcessRepoPrivateApi.ProcessStarted[_] =>
      processesToRestart += ps.pContext.correlationId -> ps

    case ProcessFinished(cId) =>
      processesToRestart -= cId

    case RecoveryCompleted =>
      processesToRestart.values foreach { ps =>
        startProcess(ps)
      }
  }

  /**
   * Filled only during replay. Entries still present at RecoveryCompleted are processes that
   * started but never finished.
   */
  var processesToRestart = Map.empty[CorrelationId, ProcessRepoPrivateApi.ProcessStarted[_]]

  // Instantiates the activator by its class name and spawns the process actor
  def startProcess(ps: ProcessRepoPrivateApi.ProcessStarted[_]): Unit = {
    // The activator class must have a public no-argument constructor; a missing class or
    // constructor throws here inside the actor.
    val activator = Class.forName(ps.activatorClassName).newInstance().asInstanceOf[UntypedProcessActivator]
    val props = activator.propsForUntyped(ps.pContext, ps.initializer)()

    // The child name joins initializer name and process id with a dash; a name already in use
    // makes actorOf throw.
    val a = context.actorOf(props, s"${ps.initializer.name}-${ps.pContext.processId.id}")

    activeProcessesByCorrelationId += ps.pContext.correlationId -> (ps.pContext, a)
    log.info("Process started with id={}, ref={}", ps.pContext.processId, a)
  }

  override def receiveCommand: Receive = {

    case command@StartNewProcess(cId, initializer) =>
      persist {
        ProcessRepoPrivateApi
          .ProcessStarted(
            initializer,
            initializer.getClass.getName,
            command.activator.getClass.getName,
            ProcessContext(
              ProcessId.create,
              cId,
              ProcessName(initializer.name),
              initializer.description
            )
          )
      } { ps =>
        startProcess(ps)
        // The reply is sent only after the event is stored, so an acknowledged process will be
        // restarted after a crash.
        sender ! NewProcessStarted(ps.pContext)
      }

    case pf: ProcessFinished =>
      // An id that was never started or is already removed only logs a warning and persists
      // nothing.
      activeProcessesByCorrelationId.get(pf.cId).fold(log.warning("CorrelationId {} not known!", pf.cId)) { a =>
        persist(pf) { p =>
          log.info("Stopping actor {}", a)
          context.stop(a._2)
          activeProcessesByCorrelationId -= p.cId
        }
      }

    case FindWithCorrelationId(cId) =>
      sender ! FinderResult(activeProcessesByCorrelationId.get(cId))

    case FindWithPredicate(p) =>
      // Captured because the future callback runs outside message handling, where sender() may no
      // longer be this requester.
      val _sender = sender()
      implicit val ec = context.dispatcher

      val fs = activeProcessesByCorrelationId.values.map { a =>
        (a._2 ? CheckPredicate(p)).mapTo[Option[(ProcessContext, ActorRef)]]
      }

      Future.sequence(fs).onComplete {
        // Children that answer None are dropped by flatten.
        case Success(bs) => _sender ! FinderResults(bs.flatten.toSeq)
        case Failure(t) =>
          log.error(t, "Failure while evaluating predicate {}", p)
          _sender ! FinderResults(Seq.empty)
      }
  }

}

private[process] object ProcessRepoPrivateApi {

  case class ProcessStarted[P](
      initializer: Initializer[P],
      initializerClassName: String,
      activatorClassName: String,
      pContext: ProcessContext)
}

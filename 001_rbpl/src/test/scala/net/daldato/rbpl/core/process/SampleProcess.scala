/*
 * Defines the small process that the core tests run, together with its task actor and the
 * activators that build both. SampleProcess gets tasks A and B from the initializer list passed to
 * BaseProcess. It handles each result by persisting it and then chaining follow-up commands. start
 * sends StartNewProcess with an Activator to the repo and blocks until the reply arrives.
 * SampleTask answers predicate queries on its payload, so finder messages can locate it.
 */
package net.daldato.rbpl.core.process

import akka.actor.{Actor, ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import net.daldato.rbpl.core.Initializer
import net.daldato.rbpl.core.process.AndThenAPI.{StartNewTask, StartTimer, StopCurrentTimer, StopTask, StopTimer}
import net.daldato.rbpl.core.process.ProcessRepo.{NewProcessStarted, StartNewProcess}
import net.daldato.rbpl.core.process.SampleProcess.{Done, taskActivator}
import net.daldato.rbpl.core.task._
import net.daldato.rbpl.core.task.TimerTask.TimerExpired
import shapeless.{::, HNil}

import scala.concurrent.Await
import scala.concurrent.duration._

/** A small process of the tests: tasks A and B at its start; Done starts task C and timer t, whose expiry stops it;
  * C's Done stops B and t by name. */
class SampleProcess(val ctx: ProcessContext, init: Initializer[String])
  extends BaseProcess(Initializer("A", "a") :: Initializer("B", "b") :: HNil, Some(init)) {

  /**
   * Finder predicates are tested against the initializer's payload, and start puts the correlation
   * id string there.
   */
  def predicateArgument: Any = init.payload

  /**
   * Declares no recovery cases of its own.
   */
  def receiveRecover: Receive = Actor.emptyBehavior

  def receiveCommand: Receive = {
    // The guard must stay ahead of the general Done case. A Done whose context carries the
    // transition name "done" (task C's) stops B and t; any other Done starts C under that name,
    // plus timer t.
    case d: Done if d.taskContext.mayBeTransistionName.contains("done") => persistResult(d).andThen(StopTask("B"), StopTimer("t"))
    // The timer lasts an hour, so in these tests it ends only through a TimerExpired sent by hand
    // or through a stop.
    case d: Done         => persistResult(d).andThen(StartNewTask("done", Initializer("C", "c")), StartTimer("t", 1.hour))
    case e: TimerExpired => persistResult(e).andThen(StopCurrentTimer())
  }
}

object SampleProcess {

  case class Done(taskContext: TaskContext, resultId: ResultId) extends TaskResult

  /** Answers CheckPredicate on its payload. */
  class SampleTask(val descriptor: TaskDescriptor, payload: String) extends Actor with Task {
    override def predicateArgument: Any = payload

    def receive: Receive = {
      case Initialize                => ()
      // Replies Some with the task's name and ref when the predicate holds on the payload, and
      // None otherwise, so a finder can collect only the matches.
      case Process.CheckPredicate(p) => sender() ! (if (predicate(p)) Some((TaskInfo(descriptor.name), self)) else None)
    }
  }

  /**
   * Imported into SampleProcess's scope as the implicit activator for its String initializers.
   * Each task gets a descriptor built from the initializer's name and description.
   */
  implicit val taskActivator: TaskActivator[String] = new TaskActivator[String] {
    def propsFor(pc: ProcessContext, tc: TaskContext, i: Initializer[String])(): Props =
      Props(new SampleTask(TaskDescriptor(i.name, pc, tc, i.description), i.payload))
  }

  class Activator extends ProcessActivator[String] {
    def propsFor(ctx: ProcessContext, i: Initializer[String])(): Props = Props(new SampleProcess(ctx, i))
  }

  /** Starts a SampleProcess through the repo, as a caller does. */
  def start(cId: String)(implicit system: ActorSystem): ProcessContext = {
    // The ask timeout and the Await bound are both three seconds, so a slower repo makes start
    // throw.
    implicit val timeout: Timeout = Timeout(3.seconds)
    // ProcessRepo(system) yields a Future of the repo actor, so the ask is chained with flatMap on
    // the system's dispatcher. The Activator goes in StartNewProcess's second argument list.
    val reply = ProcessRepo(system).flatMap(_ ? StartNewProcess(CorrelationId(cId), Initializer("Sample", cId))(new Activator))(system.dispatcher)
    // mapTo fails the future if the reply is anything other than NewProcessStarted.
    Await.result(reply.mapTo[NewProcessStarted], 3.seconds).ctx
  }
}

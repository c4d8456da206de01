/*
 * Drives SampleProcess as an actor under Akka TestKit to check timer stops, recovery after a stop,
 * and the lookups done by ProcessRepo and by a process. The first two tests mix ProcessTestable
 * into the process, so its task and timer starts and stops are reported to processProbe, where
 * ProcessTestScope's expect helpers read them; task results are sent by hand. The last test starts
 * the process through the repo with its real SampleTask children and queries it with finder
 * messages.
 */
package net.daldato.rbpl.core.process

import akka.actor.{ActorSystem, Props}
import akka.testkit.{ImplicitSender, TestKit, TestProbe}
import net.daldato.rbpl.core.Initializer
import net.daldato.rbpl.core.process.ProcessRepo._
import net.daldato.rbpl.core.process.SampleProcess.Done
import net.daldato.rbpl.core.task
import net.daldato.rbpl.core.task.{ResultId, TaskInfo}
import net.daldato.rbpl.core.task.TimerTask.TimerExpired
import net.daldato.rbpl.core.testsupport.{ProcessTestScope, ProcessTestable}
import org.scalatest.{BeforeAndAfterAll, FlatSpecLike, Matchers}

import scala.concurrent.Await
import scala.concurrent.duration._

class ProcessSpec extends TestKit(ActorSystem("ProcessSpec")) with ImplicitSender with FlatSpecLike with Matchers with BeforeAndAfterAll {

  /**
   * Stops the shared actor system once all tests have run, so its actors don't outlive the spec.
   */
  override def afterAll(): Unit = TestKit.shutdownActorSystem(system)

  "StopCurrentTimer" should "stop the timer whose expiry triggered it" in new ProcessTestScope {
    val p = system.actorOf(Props(new SampleProcess(processContext, Initializer("Sample", "s")) with ProcessTestable {
      val probe = processProbe.ref
      val genericTaskProbe = TestProbe().ref
    }))
    // A's context has no "done" transition name, so SampleProcess takes its general Done case and
    // starts C and timer t.
    p ! Done(expectTaskStarted("A").context, ResultId.create())
    // task C starts before the timer
    val timer = expectTimerStarted("t")
    // The expiry carries the timer's own context, and StopCurrentTimer is expected to stop exactly
    // that timer.
    p ! TimerExpired("t", timer.context, ResultId.create())
    expectTimerStopped("t")
  }

  "A recovered process" should "not restart the tasks stopped by name or by timer id" in new ProcessTestScope {
    def sample() = system.actorOf(Props(new SampleProcess(processContext, Initializer("Sample", "s")) with ProcessTestable {
      val probe = processProbe.ref
      val genericTaskProbe = TestProbe().ref
    }))
    // The process is watched so that expectTerminated can wait until the first incarnation is gone
    // before a second one with the same processContext starts.
    val p = watch(sample())
    p ! Done(expectTaskStarted("A").context, ResultId.create())
    // C was started under the transition name "done", so its Done stops B and timer t by name.
    p ! Done(expectTaskStarted("C").context, ResultId.create())
    expectTimerStopped("t")
    system.stop(p)
    expectTerminated(p)
    sample() ! Process.AllActiveTasks
    // After the restart only A and C count as active, because B and t were stopped before the
    // process was stopped.
    expectMsgType[Process.ActiveTasks].ts.values.map(_._1).toSet shouldBe Set("A", "C")
  }

  "The repo and a process" should "find processes by correlation id and predicate, and tasks by predicate" in {
    val ctx = SampleProcess.start("c1")
    val repo = Await.result(ProcessRepo(system), 3.seconds)
    repo ! FindWithCorrelationId(CorrelationId("c1"))
    val process = expectMsgType[FinderResult].maybeProcess.get._2
    process.path.name shouldBe s"Sample-${ctx.processId.id}"
    repo ! FindWithCorrelationId(CorrelationId("unknown"))
    expectMsg(FinderResult(None))
    repo ! FindWithPredicate(FindAllPredicate)
    expectMsg(FinderResults(Seq((ctx, process))))
    // This partial function is defined only at "c2", and the process's predicate argument is its
    // payload "c1", so nothing matches.
    repo ! FindWithPredicate({ case "c2" => true })
    expectMsg(FinderResults(Nil))

    // The tasks start after the process does, so the check is retried until both children report
    // as active.
    awaitAssert {
      process ! Process.AllActiveTasks
      expectMsgType[Process.ActiveTasks].ts.values.map(_._1).toSet shouldBe Set("A", "B")
    }
    // Each SampleTask answers CheckPredicate on its own payload, and only B's payload is "b".
    process ! FindWithPredicate({ case "b" => true })
    expectMsgType[task.FinderResults].actorRefs.map(_._1) shouldBe Seq(TaskInfo("B"))
  }
}

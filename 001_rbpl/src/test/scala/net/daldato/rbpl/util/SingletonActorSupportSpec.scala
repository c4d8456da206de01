/*
 * Checks the lookup of actors that should exist once per actor system. Ten concurrent
 * ProcessRepo(system) calls must all resolve to the same top-level actor.
 * PrincipalProviderAccessor must fail until some actor runs under PrincipalProvider.ACTORNAME, and
 * then resolve to it.
 */
package net.daldato.rbpl.util

import akka.actor.{ActorSystem, Props}
import akka.testkit.{ImplicitSender, TestKit}
import net.daldato.rbpl.core.env.{PrincipalProvider, PrincipalProviderAccessor}
import net.daldato.rbpl.core.process.ProcessRepo
import org.scalatest.{BeforeAndAfterAll, FlatSpecLike, Matchers}

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.util.Failure

class SingletonActorSupportSpec extends TestKit(ActorSystem("SingletonActorSupportSpec")) with ImplicitSender with FlatSpecLike with Matchers with BeforeAndAfterAll {
  import system.dispatcher

  override def afterAll(): Unit = TestKit.shutdownActorSystem(system)

  "ProcessRepo(system)" should "yield one actor however many callers ask at once, and withActor hand it over" in {
    // The ten futures start at once and race to create the repo; a set of size one shows that no
    // second actor was made.
    val refs = Await.result(Future.sequence(List.fill(10)(ProcessRepo(system))), 5.seconds)
    refs.toSet should have size 1
    refs.head.path.toStringWithoutAddress shouldBe "/user/ProcessRepo"
    // withActor hands the resolved ref to the callback, which here forwards it to testActor.
    ProcessRepo.withActor(testActor ! _)
    expectMsg(refs.head)
  }

  "PrincipalProviderAccessor()" should "fail when no provider runs and resolve the running one" in {
    Await.ready(PrincipalProviderAccessor(), 3.seconds).value.get shouldBe a[Failure[_]]
    // Props.empty is enough here, because the test checks only that the accessor resolves the
    // actor under this name.
    val provider = system.actorOf(Props.empty, PrincipalProvider.ACTORNAME)
    Await.result(PrincipalProviderAccessor(), 3.seconds) shouldBe provider
  }
}

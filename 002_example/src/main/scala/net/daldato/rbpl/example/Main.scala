package net.daldato.rbpl.example

import java.util.concurrent.TimeUnit

import akka.actor.{ActorSystem, Props}
import akka.http.scaladsl.Http
import akka.pattern.ask
import akka.stream.ActorMaterializer
import akka.util.Timeout
import net.daldato.rbpl.core.Initializer
import net.daldato.rbpl.core.env.PrincipalProvider
import net.daldato.rbpl.core.process.{CorrelationId, ProcessRepo}
import net.daldato.rbpl.core.process.ProcessRepo.StartNewProcess
import net.daldato.rbpl.example.Model.EmailAddress
import net.daldato.rbpl.example.process.EmailConfirmationProcess
import net.daldato.rbpl.front.ProcessRepoRoute
import net.daldato.rbpl.stubs.PrincipalProviderStandIn

import scala.concurrent.Await
import scala.concurrent.duration.{Duration, FiniteDuration}

/**
  * Starts an EmailConfirmationProcess for each e-mail address given as argument, serves the repo's
  * HTTP API, and runs until stopped. The repo restarts the processes that did not finish.
  */
object Main extends App {

  implicit val system: ActorSystem = ActorSystem("example")
  implicit val materializer: ActorMaterializer = ActorMaterializer()
  implicit val timeout: Timeout = Timeout(5, TimeUnit.SECONDS)
  import system.dispatcher

  val settings = system.settings.config.getConfig("example")
  /**
   * The configured duration is converted to a FiniteDuration through milliseconds, and each
   * process receives it in its StartData.
   */
  val awaitDuration = FiniteDuration(settings.getDuration("await-duration").toMillis, TimeUnit.MILLISECONDS)

  system.actorOf(Props[PrincipalProviderStandIn], PrincipalProvider.ACTORNAME)
  // localAddress's text begins with a slash when no host name is shown, which supplies the second
  // slash of the printed URL.
  Http().bindAndHandle(new ProcessRepoRoute {}.route, settings.getString("http.interface"), settings.getInt("http.port"))
    .foreach(binding => println(s"HTTP API at http:/${binding.localAddress}/processes"))

  ProcessRepo(system) foreach { repo =>
    args foreach { address =>
      // The argument serves both as the process's correlation id and as the e-mail address in its
      // start data.
      val start = StartNewProcess(CorrelationId(address), Initializer("EmailConfirmationProcess", EmailConfirmationProcess.StartData(EmailAddress(address), awaitDuration)))(EmailConfirmationProcess.activator)
      (repo ? start) foreach println
    }
  }

  // Keeps the App's main thread alive until the actor system terminates.
  Await.ready(system.whenTerminated, Duration.Inf)
}

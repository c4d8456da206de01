/*
 * Builds absolute base URIs for process routes from the configured vfPortal.baseUrl. It also
 * defines how each process route is mounted under its own name segment, with the concrete route
 * supplied by the implementer.
 */
package net.daldato.rbpl

import akka.actor.ActorSystem
import akka.http.scaladsl.model.Uri
import akka.http.scaladsl.server.Directives.pathPrefix
import akka.http.scaladsl.server.Route

package object front {

  trait RouteBase {

    def fullyQualifiedDomainBasePath(implicit system: ActorSystem): Uri =
      Uri(system.settings.config.getString("vfPortal.baseUrl"))
  }

  object BasePathBuilder extends RouteBase {

    def forSegment(segmentName: String)(implicit system: ActorSystem): Uri =
      Uri(fullyQualifiedDomainBasePath + segmentName + Uri./)
  }

  trait ProcessRoute extends RouteBase with ProcessActorDirective {

    val processNameSegment: String

    def basePath(implicit system: ActorSystem): Uri = BasePathBuilder.forSegment(processNameSegment)

    def processRoute: Route

    /**
     * Requests outside the process name prefix never reach processRoute.
     */
    def route: Route = pathPrefix(processNameSegment) {
      processRoute
    }
  }

}

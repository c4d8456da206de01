// Stand-in for the sign-in service behind PrincipalProvider, which is not rebuilt here: it knows the
// principals of the setting principal-provider.principals (id = password) and nothing else.
package net.daldato.rbpl.stubs

import akka.actor.Actor
import net.daldato.rbpl.core.env.PrincipalProvider.{GetPrincipal, Principal, PrincipalNotFound}

class PrincipalProviderStandIn extends Actor {

  private val principals = context.system.settings.config.getObject("principal-provider.principals")

  def receive: Receive = {
    case GetPrincipal(id) =>
      sender() ! Option(principals.get(id)).fold[Any](PrincipalNotFound(id))(pw => Principal(id, pw.unwrapped.toString))
  }
}

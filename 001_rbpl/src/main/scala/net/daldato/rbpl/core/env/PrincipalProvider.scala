package net.daldato.rbpl.core.env

/**
  * Messages and actor name of PrincipalProvider.
  */
object PrincipalProvider {

  /**
   * Must match the actor's top-level name, because the accessor resolves it under /user.
   */
  val ACTORNAME = "PrincipalProvider"

  case class GetPrincipal(id: String)

  case class PrincipalNotFound(id: String)

  case class Principal(id: String, pw: String)
}

/*
 * Defines two single-field wrapper types: an email address string and a UUID confirmation token.
 */
package net.daldato.rbpl.example

import java.util.UUID

object Model {

  case class EmailAddress(address: String)
  case class ConfirmationToken(token: UUID)

}

/*
 * Rewrites response bodies by passing their text through replacePlaceHolder: streamed entities are
 * processed line by line, strict ones whole, and any other kind is rejected.
 */
package net.daldato.rbpl.util.front

import akka.http.scaladsl.model.HttpEntity
import akka.http.scaladsl.server.Directive0
import akka.http.scaladsl.server.directives.BasicDirectives
import akka.stream.scaladsl.Framing
import akka.util.ByteString
import net.daldato.rbpl.util.LocationAwareness

import scala.Int.MaxValue

trait BasicLocationAwareDirective extends BasicDirectives with LocationAwareness {
  def actualDomainName: String

  def withLocationAwareDomain: Directive0 = mapResponseEntity {
    case HttpEntity.Default(ct, _, data) =>
      // Streamed bodies are split into lines so placeholders are replaced line by line
      val splitLines = Framing.delimiter(ByteString("\n"), MaxValue, allowTruncation = true)
      // Framing strips the newline delimiters, so intersperse puts one back between consecutive
      // lines.
      val replaced = data via splitLines map (line => ByteString(replacePlaceHolder(line.utf8String))) intersperse ByteString("\n")
      // Replacement can change the byte count, so the original declared length no longer holds; a
      // close-delimited entity carries no length.
      HttpEntity.CloseDelimited(ct, replaced)

    case HttpEntity.Strict(ct, data) =>
      HttpEntity.Strict(ct, ByteString(replacePlaceHolder(data utf8String)))

    // Chunked and other entity types fail with an exception.
    case x => throw new RuntimeException(s"Invalid http entity type $x")
  }
}

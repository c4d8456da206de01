/*
 * Signals that Akka found no serializer at all for a value, naming its class.
 */
package net.daldato.rbpl.core.process.serialization

class NoSerializerAvailableException(subject: Any)
  extends RuntimeException(s"!!! No serializer found for class: ${subject.getClass.getName} / instance: $subject !!!")

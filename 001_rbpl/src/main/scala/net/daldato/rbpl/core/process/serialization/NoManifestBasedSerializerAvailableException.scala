/*
 * Signals that no string-manifest serializer handles a value, naming its class and instance.
 */
package net.daldato.rbpl.core.process.serialization

class NoManifestBasedSerializerAvailableException(subject: Any)
  extends RuntimeException(s"!!! No manifest-based serializer found for class: ${subject.getClass.getName} / instance: $subject !!!")

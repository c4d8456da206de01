/*
 * Helpers for nesting values inside protobuf messages through the actor system's Akka
 * serialization. trySerialize and tryDeserializeAs round-trip through a SerializedWithManifest
 * wrapper that holds the manifest and payload. The ProtobufAny pair instead puts the manifest into
 * a type URL, which the reader loads as a class.
 */
package net.daldato.rbpl.core.process.serialization

import akka.serialization.{Serialization, SerializerWithStringManifest}
import com.google.protobuf.ByteString
import com.google.protobuf.ByteString.{copyFrom => bs}
import com.google.protobuf.any.{Any => ScalaPBAny}
import net.daldato.rbpl.core.process.persmodels.SerializedWithManifest

import scala.reflect.ClassTag
import scala.util.Try

trait SerializationSupport {
  val serializerExt: Serialization

  def tryGetSerializer(x: AnyRef) =
    Try(serializerExt.findSerializerFor(x))
      .getOrElse(throw new NoSerializerAvailableException(x))

  def tryGetSerializer(ct: ClassTag[_]) =
    Try(serializerExt.serializerFor(ct.runtimeClass))
      .getOrElse(throw new NoSerializerAvailableException(ct.runtimeClass ))

  /**
   * Serializers without manifests get an empty manifest string; the wrapper's bytes are returned,
   * not the raw payload.
   */
  def trySerialize(x: AnyRef): ByteString = {
    val serializer = tryGetSerializer(x)

    val w = serializer match {
      case s: SerializerWithStringManifest =>
        SerializedWithManifest(s.manifest(x), bs(s.toBinary(x)))
      case other =>
        SerializedWithManifest("", bs(other.toBinary(x)))
    }

    bs(w.toByteArray)
  }

  /**
   * The serializer is chosen by the requested type T, not by the stored manifest, which is only
   * passed through.
   */
  def tryDeserializeAs[T](raw: ByteString)(implicit ct: ClassTag[T]): T = {
    val manifestWrapper = SerializedWithManifest.parseFrom(raw.toByteArray)

    val serializer = tryGetSerializer(ct)

    val u = serializer match {
      case ms: SerializerWithStringManifest =>
        ms.fromBinary(manifestWrapper.payload.toByteArray, manifestWrapper.manifest)
      case other =>
        other.fromBinary(manifestWrapper.payload.toByteArray)
    }

    u.asInstanceOf[T]
  }

  def trySerializeToProtobufAny(x: Any): ScalaPBAny = {
    val anyRef = x.asInstanceOf[AnyRef]

    // A serializer that lacks manifests fails this cast and is reported as
    // NoManifestBasedSerializerAvailableException.
    val s = Try(tryGetSerializer(anyRef).asInstanceOf[SerializerWithStringManifest])
      .getOrElse(throw new NoManifestBasedSerializerAvailableException(anyRef))

    ScalaPBAny(s"type.googleapis.com/${s.manifest(anyRef)}", bs(s.toBinary(anyRef)))

  }

  def tryDeserializeFromProtobufAny(pbAny: ScalaPBAny): AnyRef = {
    // the type url carries the class name after the first "/"
    val typeName = pbAny.typeUrl.split("/")(1)
    // For typeUrl "type.googleapis.com/a.b.C", index 1 gives "a.b.C"; get throws if that class
    // cannot be loaded.
    val clazz = serializerExt.system.dynamicAccess.getClassFor[Any](typeName).get
    val serializer = serializerExt.serializerFor(clazz).asInstanceOf[SerializerWithStringManifest]
    serializer.fromBinary(pbAny.value.toByteArray, clazz)
  }
}

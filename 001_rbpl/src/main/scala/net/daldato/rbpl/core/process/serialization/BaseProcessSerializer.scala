/*
 * Akka string-manifest serializer built on ms, a table that subclasses supply of mappers between
 * domain objects and ScalaPB messages. toBinary picks a mapper by the object's exact runtime class
 * through msInverted. fromBinary picks one by the manifest, which is the class name, so each ms
 * key must equal its mapper's class name for a round trip.
 */
package net.daldato.rbpl.core.process.serialization

import akka.actor.ExtendedActorSystem
import akka.serialization.{Serialization, SerializationExtension, SerializerWithStringManifest}
import com.trueaccord.scalapb.GeneratedMessage

import scala.reflect.ClassTag

abstract class BaseProcessSerializer(val system: ExtendedActorSystem)
  extends SerializerWithStringManifest with SerializationSupport {

  lazy val serializerExt: Serialization = SerializationExtension(system)

  /**
   * Keyed by manifest string; an unknown manifest makes fromBinary throw.
   */
  val ms: Map[String, PersistanceMapper[_, _]]

  // Runtime class of each mapper's domain type, pointing back to its manifest key in ms
  lazy val msInverted = ms.map(t => t._2.ct.runtimeClass -> t._1).toMap[Class[_], String]

  override def manifest(o: AnyRef): String =
    o.getClass.getName

  override def fromBinary(bytes: Array[Byte], manifest: String): AnyRef =
    ms.get(manifest).fold(throw new RuntimeException(s"No PersistanceMapper found for manifest=$manifest")) {
      _.fromBytes(bytes)
    }

  override def toBinary(o: AnyRef): Array[Byte] =
    msInverted.get(o.getClass).fold(throw new RuntimeException(s"No PersistanceMapper found for instance=$o")) {
      ms(_).toPersRep(o)
    }

  class PersistanceMapper[T <: AnyRef, U <: GeneratedMessage]
  (f: Array[Byte] => U)(implicit tu: T => U, ut: U => T, val ct: ClassTag[T]) {
    /**
     * DummyImplicit keeps this constructor's erased signature distinct from the primary one.
     */
    def this(f: Array[Byte] => U, tu: T => U, ut: U => T)(implicit ct: ClassTag[T], d: DummyImplicit) = this(f)(tu, ut, ct)

    def toPersRep(a: AnyRef): Array[Byte] =
      tu(a.asInstanceOf[T]).toByteArray

    def fromBytes(bs: Array[Byte]): AnyRef =
      ut(f(bs))
  }

}

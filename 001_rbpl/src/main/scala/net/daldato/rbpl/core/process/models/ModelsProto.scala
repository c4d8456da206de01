/*
 * Holds the protobuf file descriptor for this file's generated message types, exposed in both
 * ScalaPB and Java protobuf forms. The serialized descriptor bytes are decoded once on first
 * access. Each form is then parsed lazily from those bytes and resolves its imports against the
 * matching descriptors of the three dependency files. The companions list names the generated
 * message types that belong to this file.
 */
package net.daldato.rbpl.core.process.models

object ModelsProto extends _root_.com.trueaccord.scalapb.GeneratedFileObject {
  /**
   * The Scala descriptor is built against these descriptors of imported files, while the Java
   * build lists the same three files explicitly, so both lists must change together.
   */
  lazy val dependencies: Seq[_root_.com.trueaccord.scalapb.GeneratedFileObject] = Seq(
    com.trueaccord.scalapb.scalapb.ScalapbProto,
    com.google.protobuf.wrappers.WrappersProto,
    com.google.protobuf.any.AnyProto
    )
  lazy val messagesCompanions: Seq[_root_.com.trueaccord.scalapb.GeneratedMessageCompanion[_]] = Seq(
    net.daldato.rbpl.core.process.models.StopTaskReceivedPersisted,
    net.daldato.rbpl.core.process.models.TaskContextPersisted,
    net.daldato.rbpl.core.process.models.TaskStartedPersisted,
    net.daldato.rbpl.core.process.models.TimerTaskPayloadPersisted
    )
  /**
   * Decoded from the base64 text once, on first use, and shared by both descriptor parses.
   */
  private lazy val ProtoBytes: Array[Byte] = com.trueaccord.scalapb.Encoding.fromBase64(scala.collection.Seq(
  """Cgxtb2RlbHMucHJvdG8SJG5ldC5wcm9jZXNzd2VhdmVycy5yYnBsLmNvcmUucHJvY2VzcxoVc2NhbGFwYi9zY2FsYXBiLnByb
  3RvGh5nb29nbGUvcHJvdG9idWYvd3JhcHBlcnMucHJvdG8aGWdvb2dsZS9wcm90b2J1Zi9hbnkucHJvdG8iWQoZU3RvcFRhc2tSZ
  WNlaXZlZFBlcnNpc3RlZBIOCgJpZBgBIAEoCVICaWQSLAoRcmVzdWx0RGVzY3JpcHRpb24YAiABKAlSEXJlc3VsdERlc2NyaXB0a
  W9uIq4BChRUYXNrQ29udGV4dFBlcnNpc3RlZBIWCgZ0YXNrSWQYASABKAlSBnRhc2tJZBI4CghyZXN1bHRJZBgCIAEoCzIcLmdvb
  2dsZS5wcm90b2J1Zi5TdHJpbmdWYWx1ZVIIcmVzdWx0SWQSRAoOdHJhbnNpdGlvbk5hbWUYAyABKAsyHC5nb29nbGUucHJvdG9id
  WYuU3RyaW5nVmFsdWVSDnRyYW5zaXRpb25OYW1lIpACChRUYXNrU3RhcnRlZFBlcnNpc3RlZBI2Cgtpbml0aWFsaXplchgBIAEoC
  zIULmdvb2dsZS5wcm90b2J1Zi5BbnlSC2luaXRpYWxpemVyEjIKFGluaXRpYWxpemVyQ2xhc3NOYW1lGAIgASgJUhRpbml0aWFsa
  XplckNsYXNzTmFtZRIuChJhY3RpdmF0b3JDbGFzc05hbWUYAyABKAlSEmFjdGl2YXRvckNsYXNzTmFtZRJcCgt0YXNrQ29udGV4d
  BgEIAEoCzI6Lm5ldC5wcm9jZXNzd2VhdmVycy5yYnBsLmNvcmUucHJvY2Vzcy5UYXNrQ29udGV4dFBlcnNpc3RlZFILdGFza0Nvb
  nRleHQiUQoZVGltZXJUYXNrUGF5bG9hZFBlcnNpc3RlZBIYCgd0aW1lcklkGAEgASgJUgd0aW1lcklkEhoKCGR1cmF0aW9uGAIgA
  SgDUghkdXJhdGlvbmIGcHJvdG8z""").mkString)
  /**
   * Building this forces each dependency's own Scala descriptor, so those are initialized before
   * this one.
   */
  lazy val scalaDescriptor: _root_.scalapb.descriptors.FileDescriptor = {
    val scalaProto = com.google.protobuf.descriptor.FileDescriptorProto.parseFrom(ProtoBytes)
    _root_.scalapb.descriptors.FileDescriptor.buildFrom(scalaProto, dependencies.map(_.scalaDescriptor))
  }
  lazy val javaDescriptor: com.google.protobuf.Descriptors.FileDescriptor = {
    val javaProto = com.google.protobuf.DescriptorProtos.FileDescriptorProto.parseFrom(ProtoBytes)
    com.google.protobuf.Descriptors.FileDescriptor.buildFrom(javaProto, Array(
      com.trueaccord.scalapb.scalapb.ScalapbProto.javaDescriptor,
      com.google.protobuf.wrappers.WrappersProto.javaDescriptor,
      com.google.protobuf.any.AnyProto.javaDescriptor
    ))
  }
  /**
   * Returns the Java form, which triggers its lazy build on the first call.
   */
  def descriptor: com.google.protobuf.Descriptors.FileDescriptor = javaDescriptor
}

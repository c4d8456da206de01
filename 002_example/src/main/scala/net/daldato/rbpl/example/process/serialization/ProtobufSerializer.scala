/*
 * Registers a protobuf conversion for each example process and task model with the base process
 * serializer. The map ms links a model's runtime class name to a PersistanceMapper. Each mapper
 * bundles three functions: a parser that turns bytes into the generated persisted message, and the
 * two implicit converters from the package object that go from model to persisted message and
 * back.
 */
package net.daldato.rbpl.example.process.serialization

import akka.actor.ExtendedActorSystem
import net.daldato.rbpl.core.process.serialization.BaseProcessSerializer
import net.daldato.rbpl.example.Model
import net.daldato.rbpl.example.models._
import net.daldato.rbpl.example.process._

/**
 * ProtobufSerializer
 * Example of a serializer that works with protocol buffer messages.
 */
class ProtobufSerializer(system: ExtendedActorSystem) extends BaseProcessSerializer(system) {
	/**
	 * Akka stores this id with each serialized payload and uses it to pick the serializer when
	 * reading it back, so it must stay unique among the configured serializers and must not change
	 * once data has been written.
	 */
	override val identifier = 9100

	// One mapper per process input/output type, keyed by the class name of the model
	val ms: Map[String, PersistanceMapper[_, _]] = Map(
		classOf[EmailConfirmationProcess.StartData].getName -> new PersistanceMapper(
			(s: Array[Byte]) => EmailConfirmationProcessStartDataPersisted.parseFrom(s),
			fromEmailConfirmationProcessStartData _,
			fromEmailConfirmationProcessStartDataPersisted _
		),
		classOf[Model.EmailAddress].getName -> new PersistanceMapper(
			(s: Array[Byte]) => EmailAddressPersisted.parseFrom(s),
			fromEmailAddress _,
			fromEmailAddressPersisted _
		),
		classOf[Model.ConfirmationToken].getName -> new PersistanceMapper(
			(s: Array[Byte]) => ConfirmationTokenPersisted.parseFrom(s),
			fromConfirmationToken _,
			fromConfirmationTokenPersisted _
		),
		classOf[SendConfirmationEmailTask.EmailSent].getName -> new PersistanceMapper(
			(s: Array[Byte]) => SendConfirmationEmailTaskEmailSentPersisted.parseFrom(s),
			fromSendConfirmationEmailTaskEmailSent _,
			fromSendConfirmationEmailTaskEmailSentPersisted _
		),
		classOf[ExpectConfimationLinkClickedTask.LinkClicked].getName -> new PersistanceMapper(
			(s: Array[Byte]) => ExpectConfimationLinkClickedTaskLinkClickedPersisted.parseFrom(s),
			fromExpectConfimationLinkClickedTaskLinkClicked _,
			fromExpectConfimationLinkClickedTaskLinkClickedPersisted _
		)
		)
}

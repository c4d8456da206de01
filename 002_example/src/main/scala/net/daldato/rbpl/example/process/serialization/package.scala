/*
 * Pairs of implicit conversions map each example domain model to its protobuf persisted message
 * and back, and ProtobufSerializer hands them to its mappers. Because they are implicit, a nested
 * model field such as an email address or a token converts itself wherever a persisted field is
 * expected.
 */
package net.daldato.rbpl.example.process

import net.daldato.rbpl.example.Model

import net.daldato.rbpl.core.process.serialization._
import net.daldato.rbpl.example.models._

import scala.language.implicitConversions
import scala.concurrent.duration._

/**
 * Places for the required serializer implicts
 *
 */
package object serialization {
	
	// EmailAddress
	implicit def fromEmailAddress(t: Model.EmailAddress): EmailAddressPersisted =
		EmailAddressPersisted(
			emailAddress = t.address
		)
	
	implicit def fromEmailAddressPersisted(u: EmailAddressPersisted): Model.EmailAddress =
		Model.EmailAddress(
			address = u.emailAddress
		)

	// ConfirmationToken
	implicit def fromConfirmationToken(t: Model.ConfirmationToken): ConfirmationTokenPersisted =
		// The UUID is stored as its standard hyphenated text, because the persisted field is a
		// string.
		ConfirmationTokenPersisted(
			token = t.token.toString
		)
	
	implicit def fromConfirmationTokenPersisted(u: ConfirmationTokenPersisted): Model.ConfirmationToken =
		// UUID.fromString throws IllegalArgumentException on malformed text, so a corrupt token
		// makes the read fail rather than yield a default value.
		Model.ConfirmationToken(
			token = java.util.UUID.fromString(u.token)
		)
	
	// EmailConfirmationProcess.StartData
	implicit def fromEmailConfirmationProcessStartData(model: EmailConfirmationProcess.StartData):
	EmailConfirmationProcessStartDataPersisted = {
		// Some(model.emailAddress) type-checks through fromEmailAddress. toMillis truncates, so a
		// duration of 1500 microseconds is stored as 1.
		EmailConfirmationProcessStartDataPersisted(
			emailAddress = Some(model.emailAddress),
			awaitDuration = model.awaitDuration.toMillis
		)
	}
	
	implicit def fromEmailConfirmationProcessStartDataPersisted(persRep: EmailConfirmationProcessStartDataPersisted):
	EmailConfirmationProcess.StartData = {
		// The .get throws NoSuchElementException when the message has no emailAddress. The
		// duration comes back in milliseconds, so two minutes returns as 120000 ms, which is equal
		// in value.
		EmailConfirmationProcess.StartData(
			emailAddress = persRep.emailAddress.get,
			awaitDuration = FiniteDuration(persRep.awaitDuration, MILLISECONDS)
		)
	}
	
	// SendConfirmationEmailTask.EmailSent
	implicit def fromSendConfirmationEmailTaskEmailSent(t: SendConfirmationEmailTask.EmailSent):
	SendConfirmationEmailTaskEmailSentPersisted =
		// The token is converted through fromConfirmationToken before it is wrapped in Some.
		SendConfirmationEmailTaskEmailSentPersisted(
			token = Some(t.token),
			taskContext = Some(t.taskContext),
			resultId = t.resultId
		)
	
	implicit def fromSendConfirmationEmailTaskEmailSentPersisted(persRep: SendConfirmationEmailTaskEmailSentPersisted):
	SendConfirmationEmailTask.EmailSent =
		// Each .get throws NoSuchElementException when its nested message is absent, while
		// resultId is copied unchanged.
		SendConfirmationEmailTask.EmailSent(
			token = persRep.token.get,
			taskContext = persRep.taskContext.get,
			resultId = persRep.resultId
		)
	
	// ExpectConfimationLinkClickedTask.LinkClicked
	implicit def fromExpectConfimationLinkClickedTaskLinkClicked(m: ExpectConfimationLinkClickedTask.LinkClicked):
	ExpectConfimationLinkClickedTaskLinkClickedPersisted =
		ExpectConfimationLinkClickedTaskLinkClickedPersisted(
			taskContext = Some(m.taskContext),
			resultId = m.resultId
		)
	
	implicit def fromExpectConfimationLinkClickedTaskLinkClickedPersisted(
			persRep: ExpectConfimationLinkClickedTaskLinkClickedPersisted
	):  ExpectConfimationLinkClickedTask.LinkClicked =
		// This fails in the same way as the EmailSent reader when taskContext is missing.
		ExpectConfimationLinkClickedTask.LinkClicked(
			taskContext = persRep.taskContext.get,
			resultId = persRep.resultId
		)
	
	
	
}

/*
 * Defines the identifiers and context that describe a running process, a way to turn that context
 * plus an initializer into Akka actor Props, and Play JSON formats for process names and ids.
 * Callers holding only a generic Context go through the untyped activator entry, which casts and
 * forwards to the typed propsFor. Names and ids are written to JSON as plain strings.
 */
package net.daldato.rbpl.core

import java.util.UUID

import akka.actor.Props
import play.api.libs.json.{Format, JsError, JsResult, JsString, JsSuccess, JsValue}

import scala.util.control.NonFatal

package object process {

    case class CorrelationId(s: String)
    case class ProcessId(id: UUID)

    object ProcessId {
        /**
         * Each call draws a new random UUID, so two created ids are never meant to be compared for
         * equality.
         */
        def create: ProcessId = ProcessId(UUID.randomUUID())
    }

    case class ProcessName(n: String)

    /**
     * Extending Context lets the same value pass through propsForUntyped; description defaults to
     * an empty string.
     */
    case class ProcessContext(processId: ProcessId,
                              correlationId: CorrelationId,
                              name: ProcessName,
                              description: String = "") extends Context

    private[core] trait UntypedProcessActivator {
        /**
         * The trailing empty parameter list means callers invoke it as propsForUntyped(ctx,
         * init)().
         */
        def propsForUntyped(processContext: Context, i: Initializer[_])(): Props
    }

    trait ProcessActivator[P] extends UntypedProcessActivator {
        def propsFor(processContext: ProcessContext, initializer: Initializer[P])(): Props

        // Casts the untyped arguments and delegates to the typed variant
        override def propsForUntyped(processContext: Context, initializer: Initializer[_])(): Props = {
            // A Context that is not a ProcessContext fails here with ClassCastException, while the
            // Initializer cast is unchecked at runtime because of type erasure.
            propsFor(processContext.asInstanceOf[ProcessContext], initializer.asInstanceOf[Initializer[P]])()
        }
    }

    object Serializers {

        /**
         * Round-trips as a bare string, so ProcessName("billing") becomes "billing"; any
         * non-string JSON yields a JsError.
         */
        implicit val processNameFormat: Format[ProcessName] = new Format[ProcessName] {
            override def writes(o: ProcessName): JsValue = JsString(o.n)

            override def reads(json: JsValue): JsResult[ProcessName] = json match {
                case JsString(s) =>
                    try {
                        JsSuccess(ProcessName(s))
                    } catch {
                        case NonFatal(_) => JsError(s"can not parse '$s' as processname")
                    }
                case _ => JsError(s"unexpected JSON type in '$json', expected 'JsString'")
            }
        }

        /**
         * A malformed string makes UUID.fromString throw, and that exception is turned into a
         * JsError rather than escaping.
         */
        implicit val processIdFormat: Format[ProcessId] = new Format[ProcessId] {
            override def writes(o: ProcessId): JsValue = JsString(o.id.toString)

            override def reads(json: JsValue): JsResult[ProcessId] = json match {
                case JsString(s) =>
                    try {
                        JsSuccess(ProcessId(UUID.fromString(s)))
                    } catch {
                        case NonFatal(_) => JsError(s"can not parse '$s' as processname")
                    }
                case _ => JsError(s"unexpected JSON type in '$json', expected 'JsString'")
            }
        }

    }

}

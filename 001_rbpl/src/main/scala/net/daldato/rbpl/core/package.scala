/*
 * Defines shared core types: marker traits, a named initializer payload, and message markers where
 * each request names its reply type.
 */
package net.daldato.rbpl

package object core {

  trait Repository

  trait Context

  case class Initializer[P](name: String, payload: P) {
    def description: String = payload.toString
  }

  object Message {
    /**
     * R ties a request to the reply type it expects.
     */
    trait Request[R <: Message.Reply]
    trait Reply
    trait Event
  }
}

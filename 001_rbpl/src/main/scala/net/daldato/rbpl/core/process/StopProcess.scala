/*
 * Builds an action that sends this object itself to the process actor.
 */
package net.daldato.rbpl.core.process

import akka.actor.ActorRef

object StopProcess {

  def apply(): StopProcessAction = new StopProcessAction {
    def execute(corrId: CorrelationId, p: ActorRef): Unit = p ! StopProcess
  }

}

/*
 * Turns an Initializer[P] into a StartTask[P] command, and applies only where an implicit
 * TaskActivator[P] is found.
 */
package net.daldato.rbpl.core.task

import net.daldato.rbpl.core.Initializer
import net.daldato.rbpl.core.process.ProcessPrivateApi.StartTask
import shapeless._

object ActivatorMapper extends Poly1 {
  implicit def caseSpecializedInitializer[P](implicit
    a: TaskActivator[P]
  ): Case.Aux[Initializer[P], StartTask[P]] =
    at[Initializer[P]] { i =>
      // Records the runtime class names of the initializer and activator, plus a context from
      // TaskId.create() with both options empty.
      StartTask[P](
        i,
        i.getClass.getName,
        a.getClass.getName,
        TaskContext(TaskId.create(), None, None)
      )
    }
}

/*
 * Gives task tests a new process context and task context, each with a freshly created id.
 */
package net.daldato.rbpl.core.testsupport

import net.daldato.rbpl.core.process._
import net.daldato.rbpl.core.task._

abstract class TaskTestScope {
  val processContext = ProcessContext(ProcessId.create, CorrelationId(""), ProcessName("Test"))
  val taskContext = TaskContext(TaskId.create, None, None)

}

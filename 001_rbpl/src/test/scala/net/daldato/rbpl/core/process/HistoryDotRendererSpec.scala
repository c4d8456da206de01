/*
 * Checks that HistoryDotRenderer turns a recorded process history into Graphviz DOT text and into
 * an HTML page. One fixed history is built with ProcessHistoryRecorder: FirstTask starts, its
 * timer result is recorded, SecondTask starts from that result, and FirstTask stops. The DOT test
 * looks for node ids, edges and colours in the text. The HTML test writes the page into a fresh
 * temporary directory and reads it back together with viz.js.
 */
package net.daldato.rbpl.core.process

import java.nio.file.Files

import net.daldato.rbpl.core.task.{ResultId, TaskContext, TaskDescriptor, TaskId}
import net.daldato.rbpl.core.task.TimerTask.TimerExpired
import org.scalatest.{FlatSpec, Matchers}

import scala.io.Source

class HistoryDotRendererSpec extends FlatSpec with Matchers {

  val pc = ProcessContext(ProcessId.create, CorrelationId("c"), ProcessName("P"))
  val first = TaskContext(TaskId.create(), None, None)
  val result = TimerExpired("t", first, ResultId.create())
  /**
   * second's context points at result's id and names the transition, so the renderer should draw
   * an edge from the result node to SecondTask labelled "on expiry".
   */
  val second = TaskContext(TaskId.create(), Some(result.resultId), Some("on expiry"))
  val history = new ProcessHistoryRecorder("MyProcess", Some("payload"))
    .recordTaskStarted(TaskDescriptor("FirstTask", pc, first, "first"))
    .recordTaskResult(result)
    .recordTaskStarted(TaskDescriptor("SecondTask", pc, second, "second"))
    .recordTaskStopped(first.taskId)
    .history

  /**
   * Builds the node ids the renderer is expected to write: an underscore, then the UUID with each
   * dash turned into an underscore, so a-b-c becomes _a_b_c.
   */
  def dotId(id: java.util.UUID) = "_" + id.toString.replace("-", "_")

  "toDot" should "hold the history's tasks, results and transitions" in {
    val dot = HistoryDotRenderer.toDot(history)
    dot should include ("<B>MyProcess</B>")
    dot should include ("<TR><TD>FirstTask</TD></TR>")
    dot should include ("<TR><TD>SecondTask</TD></TR>")
    dot should include (result.description)
    // first has no transition name, so the edge from it to its result carries an empty label.
    dot should include (s"""${dotId(first.taskId.id)} -> ${dotId(result.resultId.id)} [label=""]""")
    dot should include (s"""${dotId(result.resultId.id)} -> ${dotId(second.taskId.id)} [label="on expiry"]""")
    // the stopped task is drawn black, the active one red
    dot should include (s"""${dotId(first.taskId.id)} [style="rounded,bold" color=black""")
    dot should include (s"""${dotId(second.taskId.id)} [style="rounded,bold" color=red""")
  }

  "toHtml" should "write the page with viz.js beside it" in {
    val dir = Files.createTempDirectory("history").toFile
    // The third argument is appended to the process name to form the file name (MyProcess plus -1
    // gives MyProcess-1.html), and the returned value is the page's absolute path.
    val page = HistoryDotRenderer.toHtml(history, dir, "-1")
    page shouldBe new java.io.File(dir, "MyProcess-1.html").getAbsolutePath
    Source.fromFile(page).mkString should (include ("""<script src="./viz.js"></script>""") and include ("<TR><TD>SecondTask</TD></TR>"))
    Source.fromFile(new java.io.File(dir, "viz.js")).mkString should include ("Viz")
  }
}

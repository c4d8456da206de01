package net.daldato.rbpl.core.process

import java.io.{ File, FileWriter }
import java.nio.file.Files
import java.time.Instant
import java.util.UUID

import net.daldato.rbpl.core.process.ProcessHistoryRecorder.History
import net.daldato.rbpl.core.task.{ ResultId, TaskId }
import net.daldato.rbpl.util.using

object HistoryDotRenderer {

  /**
   * Default target directory for toHtml, read once when the object is initialised.
   */
  val TempDirName = System.getProperty("java.io.tmpdir")

  trait Node { val id: UUID; val label: String; val description: String }
  case class Task(id: UUID, label: String, description: String, isActive: Boolean = false)                          extends Node
  case class Result(id: UUID, label: String, description: String)                                                   extends Node
  case class ParallelMergeGateway(gwId: UUID, label: String, incomingTasks: Set[TaskId], description: String = "", id: UUID = UUID.randomUUID())
                                                                                                                    extends Node
  case class SplitGateway(gwId: UUID, label: String, description: String = "", id: UUID = UUID.randomUUID())       extends Node
  /**
   * Start and end ids are random but fixed once their objects are initialised, so every history
   * rendered in the same JVM shares them.
   */
  case object EndNode extends Node   { val id: UUID = UUID.randomUUID(); val description = ""; val label = "End"   }
  case object StartNode extends Node { val id: UUID = UUID.randomUUID(); val description = ""; val label = "Start" }

  implicit def taskIdToUUID(tid: TaskId): UUID = tid.id
  case class Transition(from: UUID, to: UUID, label: Option[String] = None)

  case class DotModel(
      label: String,
      processPayload: String,
      lastUpdated: Instant,
      results: Map[ResultId, Result] = Map.empty,
      tasks: Map[TaskId, Task] = Map.empty,
      transitions: List[Transition] = Nil
  )

  def toDot(history: History): String = toDotSpec(toDotModel(history))

  /** Renders the history into an html file including the dot diagram and returns the absolute path of the generated file
    * @return absolute path of the generated file
    */
  def toHtml(history: History, targetDir: File = new File(TempDirName), filenamePostFix: String = ""): String = {
    val html = {
      // The page loads ./viz.js, so the script must sit beside the HTML file. It is copied only
      // when absent, and nothing is copied if the classpath resource is missing.
      val expectedVizJsFile = new File(targetDir, "viz.js")
      if (!expectedVizJsFile.exists())
        Option(getClass.getClassLoader.getResourceAsStream("assets/viz.js/viz.js"))
          .map(vizJs => using(vizJs)(Files.copy(_, expectedVizJsFile.toPath)))

      s"""
        |<!DOCTYPE html>
        |<html>
        |  <head>
        |    <meta charset="utf-8">
        |    <title>Process Diagram ${history.label}</title>
        |  </head>
        |  <body>
        |    <script src="./viz.js"></script>
        |    <script>
        |    var dot = `
        |    ${toDotSpec(toDotModel(history))}
        |    `;
        |    document.body.innerHTML += Viz(dot);
        |    </script>
        |
        |  </body>
        |</html>
      """.stripMargin
    }

    // The file name is the history label plus the postfix, and FileWriter replaces any earlier
    // file with that name.
    val htmlFile = new File(targetDir, s"${history.label + filenamePostFix}.html")
    using(new FileWriter(htmlFile))(_.write(html))
    htmlFile.getAbsolutePath
  }

  def toDotModel(history: History): DotModel = {
    val ts: List[Transition] =
      // A transition with no source starts at StartNode, and one with no target ends at EndNode.
      // Each results entry also adds an edge from its key to its result node.
      history.transitions.map(t => Transition(t.from.getOrElse(ResultId(StartNode.id)).id, t.to.getOrElse(TaskId(EndNode.id)).id, t.name)) ++
      history.results.map(r => Transition(r._1, r._2.resultId.id))

    // Results that no edge leaves get an edge to EndNode. For example, if nothing starts from
    // result R, the edge R -> End is added, so finished branches visibly terminate.
    val finalTs =
      history.results.filterNot(r => ts.exists(_.from == r._2.resultId.id)).map(r => Transition(r._2.resultId.id, EndNode.id))

    DotModel(
      history.label,
      history.processPayload,
      history.lastUpdated,
      history.results.map { r => r._2.resultId -> Result(r._2.resultId.id, "", r._2.description) },
      history.tasks.map { t => t._1 -> Task(t._1, t._2.name, t._2.initializerDescription, !t._2.isStopped) },
      ts ++ finalTs
    )
  }

  def toDotSpec(model: DotModel): String = {
    // Dot ids may not contain hyphens, so hyphens become underscores and a leading underscore is
    // added; "1a-2b" becomes "_1a_2b". uuidToDotId builds the same form, so node declarations and
    // edge endpoints match.
    def toDotId(id: String) = "_" + id.replace("-", "_")

    case class DotId(id: String) { override def toString: String = id }
    implicit def uuidToDotId(uuid: UUID): DotId = DotId(s"_${uuid.toString.replace("-", "_")}")

    def transition(from: DotId, to: DotId, label: String) =
      s"""
         | ${from} -> ${to} [label="$label"]
      """.stripMargin
    def task(tid: TaskId, s: String, initializerDescription: String, isActive: Boolean) = {
      val color = if (isActive) "red" else "black"
      s"""
         | ${toDotId(tid.id.toString)} [style="rounded,bold" color=$color shape="box" label=<
         |   <TABLE BORDER="0" CELLBORDER="0" CELLSPACING="0" CELLPADDING="4" COLOR="BLACK">
         |   <TR><TD>$s</TD></TR>
         |   <TR><TD><FONT POINT-SIZE="8">${tid.id.toString}</FONT></TD></TR>
         |   <TR><TD><FONT POINT-SIZE="8">${wrapStringHtml(initializerDescription)}</FONT></TD></TR>
         |   </TABLE>
         | >]
      """.stripMargin
    }
    def result(rid: ResultId, r: Result) =
      s"""
         | ${toDotId(rid.id.toString)} [style="dashed,rounded" shape="box" label=<
         |   <TABLE BORDER="0" CELLBORDER="0" CELLSPACING="0" CELLPADDING="4" COLOR="BLACK">
         |   <TR><TD><FONT POINT-SIZE="8">${wrapStringHtml(r.description)}</FONT></TD></TR>
         |   </TABLE>
         | >]
      """.stripMargin

    def tasks() =
      // Tasks whose id equals the start or end node id are skipped, so those nodes are not
      // redeclared as boxes.
      model.tasks.filterNot(t => List(StartNode.id, EndNode.id).contains(t._1.id)).map(t =>
        task(t._1, t._2.label, t._2.description, t._2.isActive)
      ).mkString("\n")

    def results() =
      model.results.map(r => result(r._1, r._2)).mkString("\n")

    def wrapStringText(s: String) = wrapString(s, "\n")
    def wrapStringHtml(s: String) = wrapString(s, "<BR/>")
    // breaks the text into chunks of 50 characters joined by the separator
    def wrapString(s: String, sep: String): String = s.splitAt(50) match {
      // Trace: a 120-character string becomes 50 + sep + 50 + sep + 20. A string of exactly 50
      // characters, or an empty one, is returned unchanged with no separator.
      case (x, y) if y == "" => x
      case (x, y) => x + sep + wrapString(y, sep)
    }

    def endNodeIfTransitionsToIt(endNode: Node, ts: List[Transition]) =
      // The double-circle end node is declared only when some transition targets it; otherwise a
      // dot comment line takes its place.
      if (ts.exists(_.to == endNode.id)) s"""${toDotId(endNode.id.toString)} [label="${endNode.label}" shape=doublecircle];"""
      else "# no transitions pointing to the end node -> omitting it"

    // Nodes are declared before edges, and everything sits inside one cluster labelled with the
    // history label and last-update time.
    s"""
       |digraph G {
       | subgraph cluster_0 {
       |  label=<
       |   <TABLE BORDER="0" CELLBORDER="0" CELLSPACING="0" CELLPADDING="4">
       |   <TR><TD><B>${model.label}</B></TD></TR>
       |   <TR><TD><FONT POINT-SIZE="8">${model.lastUpdated}</FONT></TD></TR>
       |   </TABLE>
       | >;
       |  shape=ellipse style="bold, rounded";
       |  # Start
       |\t${toDotId(StartNode.id.toString)} [shape=circle style="bold" margin=0 fontsize=8 label="${wrapStringText(model.processPayload)}"];
       |  # End
       |  ${endNodeIfTransitionsToIt(EndNode, model.transitions)}
       |  # Results
       |  ${results()}
       |  # Tasks
       |  ${tasks()}
       |  # Transtions
       |  ${model.transitions.map(t => transition(t.from, t.to, t.label.getOrElse(""))).mkString("\n")}
       | }
       |}
    """.stripMargin
  }
}

/*
 * Keeps an immutable log of a named process's tasks, their results and the transitions between
 * them. Each record call copies the History with one more entry and a fresh lastUpdated time, then
 * wraps it in a new recorder, so callers must keep the returned recorder. recordTaskStopped needs
 * recordTaskStarted to have run first for the same task id.
 */
package net.daldato.rbpl.core.process

import java.time.Instant

import net.daldato.rbpl.core.task.{ResultId, TaskDescriptor, TaskId, TaskName, TaskResult}
import ProcessHistoryRecorder._

/**
 * Each record method returns a new recorder and leaves this one unchanged.
 */
class ProcessHistoryRecorder(
  val name: String,
  val processPayload: Option[Any],
  private[this] val processHistory: History = History()
) {

  /**
   * Adds the task and puts a transition from its initiating result on the front of the list, so
   * transitions read newest first. Starting a task id that is already recorded replaces its entry
   * and resets isStopped to false.
   */
  def recordTaskStarted(td: TaskDescriptor): ProcessHistoryRecorder =
    new ProcessHistoryRecorder(
      name,
      processPayload,
      processHistory.copy(
        tasks = processHistory.tasks + (td.context.taskId -> Task(
                td.context.taskId,
                td.name,
                td.initializerDescriptor
              )),
        transitions = Transition(
          td.context.mayBeInitiatingResult,
          Some(td.context.taskId),
          td.context.mayBeTransistionName
        ) :: processHistory.transitions,
        lastUpdated = Instant.now()
      )
    )

  /**
   * Results are keyed by task id, so a later result for the same task replaces the earlier one. No
   * transition is added here.
   */
  def recordTaskResult(result: TaskResult): ProcessHistoryRecorder =
    new ProcessHistoryRecorder(
      name,
      processPayload,
      processHistory.copy(
        results = processHistory.results + (result.taskContext.taskId -> Result(
                result.resultId,
                result.taskContext.taskId,
                result.description
              )),
        lastUpdated = Instant.now()
      )
    )

  def recordTaskStopped(taskId: TaskId): ProcessHistoryRecorder = {
    // The task must already have been recorded by recordTaskStarted, or Map.apply throws
    // NoSuchElementException.
    val t = processHistory.tasks(taskId).copy(isStopped = true)
    new ProcessHistoryRecorder(name, processPayload, processHistory.copy(tasks = processHistory.tasks + (t.taskId -> t), lastUpdated = Instant.now()))
  }

  /**
   * Label and payload are filled in only here. The stored history keeps its defaults.
   */
  def history: History = processHistory.copy(
    label = name,
    processPayload = processPayload.map(_.toString).getOrElse("")
  )
}

object ProcessHistoryRecorder {

  /**
   * lastUpdated defaults to the moment the History is built, so an empty recorder still carries a
   * timestamp.
   */
  case class History(
    label: String = "",
    processPayload: String = "", // string form of the process payload
    tasks: Map[TaskId, Task] = Map.empty,
    results: Map[TaskId, Result] = Map.empty,
    transitions: List[Transition] = List.empty,
    lastUpdated: Instant = Instant.now()
  )
  case class Task(
    taskId: TaskId,
    name: TaskName,
    initializerDescription: String,
    isStopped: Boolean = false
  )
  case class Result(
    resultId: ResultId,
    taskId: TaskId,
    description: String
  )
  /**
   * from and name are None when the started task's context had no initiating result or transition
   * name.
   */
  case class Transition(
    from: Option[ResultId],
    to: Option[TaskId],
    name: Option[String]
  )

}

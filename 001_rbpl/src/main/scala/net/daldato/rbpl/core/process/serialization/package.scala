/*
 * Converts between domain values and their persisted forms under persmodels, as implicit
 * conversions brought in by importing this package object. Ids are stored as UUID strings,
 * durations and end times as milliseconds, and correlation ids and process names as plain strings.
 * Some conversions call others implicitly, so the id conversions must stay in scope for the
 * context and event conversions to compile.
 */
package net.daldato.rbpl.core.process

import net.daldato.rbpl.core.task.{ResultId, TaskContext, TaskId, TimerTask}

import java.util.UUID

package object serialization {
  // Result Id
  implicit def resultIdtoString(t: ResultId): String = t.id.toString
  /**
   * UUID.fromString throws IllegalArgumentException on a malformed string, so corrupt stored ids
   * fail here rather than yielding a default id; the same holds for the task and process id
   * conversions below.
   */
  implicit def stringToResultId(u: String): ResultId = ResultId(UUID.fromString(u))
  // Task Id
  implicit def taskIdtoString(t: TaskId): String = t.id.toString
  implicit def stringToTaskId(u: String): TaskId = TaskId(UUID.fromString(u))
  // Process Id
  implicit def processIdtoString(t: ProcessId): String = t.id.toString
  implicit def stringToProcessId(u: String): ProcessId = ProcessId(UUID.fromString(u))

  // Task Context
  implicit def fromTaskContext(tc: TaskContext): persmodels.TaskContextPersisted =
    persmodels.TaskContextPersisted(tc.taskId.id.toString, tc.mayBeInitiatingResult.map(resultIdtoString), tc.mayBeTransistionName)
  implicit def fromTaskContextPersisted(tcP: persmodels.TaskContextPersisted): TaskContext =
    // An absent result id stays None; a present one is parsed and can throw like any id.
    TaskContext(stringToTaskId(tcP.taskId), tcP.resultId.map(uuid =>stringToResultId(uuid)), tcP.transitionName)

  //StopTask
  implicit def fromStopTask(t: ProcessPrivateApi.StopTask): persmodels.StopTaskReceivedPersisted =
    persmodels.StopTaskReceivedPersisted(t.taskId.id.toString, t.resultDescription)
  implicit def fromStopTaskReceivedPersisted(u: persmodels.StopTaskReceivedPersisted): ProcessPrivateApi.StopTask =
    // The stored string id becomes a TaskId through stringToTaskId.
    ProcessPrivateApi.StopTask(u.id, u.resultDescription)

  //TimerTaskPayload
  implicit def fromTimerTaskPayload(t: TimerTask.TimerTaskPayload): persmodels.TimerTaskPayloadPersisted =
    // toMillis truncates, so a 1500-microsecond duration is stored as 1 and read back as 1
    // millisecond.
    persmodels.TimerTaskPayloadPersisted(t.timerId, t.duration.toMillis)
  implicit def fromTimerTaskPayloadPersisted(u: persmodels.TimerTaskPayloadPersisted): TimerTask.TimerTaskPayload =
    TimerTask.TimerTaskPayload(u.timerId, scala.concurrent.duration.FiniteDuration(u.duration, scala.concurrent.duration.MILLISECONDS))

  implicit def fromTimerTaskEndTimePersisted(t: persmodels.TimerTaskEndTimePersisted): TimerTask.EndTime =
    new TimerTask.EndTime(java.time.Instant.ofEpochMilli(t.tsp))
  implicit def fromTimerTaskEndTime(t: TimerTask.EndTime): persmodels.TimerTaskEndTimePersisted =
    persmodels.TimerTaskEndTimePersisted(t.tsp.toEpochMilli)

  implicit def fromTimerTaskTimerExpiredPersisted(t: persmodels.TimerTaskTimerExpiredPersisted): TimerTask.TimerExpired =
    // The stored context is optional, and get throws NoSuchElementException when it is None; the
    // unwrapped value becomes a TaskContext through fromTaskContextPersisted.
    TimerTask.TimerExpired(t.timerId, t.taskContext.get, t.resultId)
  implicit def fromTimerTaskTimerExpired(t: TimerTask.TimerExpired): persmodels.TimerTaskTimerExpiredPersisted =
    // The TaskContext turns into its persisted form through fromTaskContext before it is wrapped
    // in Some.
    persmodels.TimerTaskTimerExpiredPersisted(t.timerId, t.resultId, Some[persmodels.TaskContextPersisted](t.taskContext))

  // ProcessContext
  implicit def fromProcessContextPersisted(u: persmodels.ProcessContextPersisted): ProcessContext =
    // The string processId becomes a ProcessId through stringToProcessId.
    new ProcessContext(
      processId = u.processId,
      correlationId = CorrelationId(u.correlationId),
      name = ProcessName(u.processName),
      description = u.description)

  implicit def fromProcessContext(a: ProcessContext): persmodels.ProcessContextPersisted =
    persmodels.ProcessContextPersisted(
      processId = a.processId,
      correlationId = a.correlationId.s,
      processName = a.name.n,
      description = a.description)

  // ProcessFinished
  implicit def fromProcessRepoProcessFinished(a: ProcessRepo.ProcessFinished): persmodels.ProcessRepoProcessFinishedPersisted =
    persmodels.ProcessRepoProcessFinishedPersisted(a.cId.s)
  implicit def fromProcessRepoProcessFinishedPersisted(a: persmodels.ProcessRepoProcessFinishedPersisted): ProcessRepo.ProcessFinished =
    ProcessRepo.ProcessFinished(CorrelationId(a.correlationId))
}

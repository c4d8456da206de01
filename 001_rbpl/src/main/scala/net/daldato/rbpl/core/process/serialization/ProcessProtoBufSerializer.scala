/*
 * Converts process and task messages to and from generated protobuf classes, on top of
 * BaseProcessSerializer. Each message type has a pair of implicit conversions, one from domain to
 * persisted form and one back. The map ms registers a PersistanceMapper per class name, built from
 * the persisted type's parseFrom, and that mapper picks up the conversions as implicit views.
 * Initializer payloads, whose type is open, travel as a protobuf Any field.
 */
package net.daldato.rbpl
package core.process.serialization

import akka.actor.ExtendedActorSystem
import core._
import core.process._
import core.process.ProcessPrivateApi.{StartTask, StopTask}
import core.process.ProcessRepo.ProcessFinished
import core.process.ProcessRepoPrivateApi.ProcessStarted
import core.process.persmodels.{
  ProcessContextPersisted,
  ProcessRepoPrivateApiProcessStartedPersisted,
  ProcessRepoProcessFinishedPersisted,
  StopTaskReceivedPersisted,
  TaskContextPersisted,
  TaskStartedPersisted,
  TimerTaskEndTimePersisted,
  TimerTaskPayloadPersisted,
  TimerTaskTimerExpiredPersisted
}
import core.task.TaskContext
import core.task.TimerTask.{EndTime, TimerExpired, TimerTaskPayload}

/**
 * The system handle is only passed on to BaseProcessSerializer. The identifier below must differ
 * from every other serializer registered in the same actor system.
 */
class ProcessProtoBufSerializer(system: ExtendedActorSystem) extends BaseProcessSerializer(system) {

  /** Completely arbitrary and just need to be unique.
    */
  override val identifier: Int = 9001

  /**
   * The payload and context are wrapped in Some because the generated fields are optional, while
   * the name and class names are copied as plain strings.
   */
  implicit def fromTaskStarted(a: ProcessPrivateApi.StartTask[_]): TaskStartedPersisted =
    TaskStartedPersisted(
      Some(trySerializeToProtobufAny(a.initializer.payload)),
      a.initializer.name,
      a.initializerClassName,
      a.activatorClassName,
      Some(fromTaskContext(a.taskContext))
    )

  /**
   * Calling get on an absent initializer or taskContext throws NoSuchElementException, so only
   * records with both fields set read back. The persisted context is passed where a TaskContext is
   * expected, which relies on an implicit view in scope.
   */
  implicit def fromTaskStartedPersisted(u: TaskStartedPersisted): ProcessPrivateApi.StartTask[_] =
    // The original type argument is not recorded, so the task is rebuilt as StartTask[Any] around
    // whatever the Any field decodes to.
    ProcessPrivateApi.StartTask[Any](
      Initializer(u.name, tryDeserializeFromProtobufAny(u.initializer.get)),
      u.initializerClassName,
      u.activatorClassName,
      u.taskContext.get
    )

  /**
   * Mirrors fromTaskStarted for the repository's ProcessStarted event, storing pContext through
   * fromProcessContext.
   */
  implicit def fromProcessRepoPrivateApiProcessStarted(
      a: ProcessRepoPrivateApi.ProcessStarted[_]
  ): ProcessRepoPrivateApiProcessStartedPersisted =
    ProcessRepoPrivateApiProcessStartedPersisted(
      Some(trySerializeToProtobufAny(a.initializer.payload)),
      a.initializer.name,
      a.initializerClassName,
      a.activatorClassName,
      Some(fromProcessContext(a.pContext))
    )

  /**
   * Same shape as fromTaskStartedPersisted, with the process context in place of the task context
   * and the same throw on missing fields.
   */
  implicit def fromProcessRepoPrivateApiProcessStartedPersisted(
      u: ProcessRepoPrivateApiProcessStartedPersisted
  ): ProcessRepoPrivateApi.ProcessStarted[_] =
    ProcessRepoPrivateApi.ProcessStarted(
      Initializer(u.name, tryDeserializeFromProtobufAny(u.initializer.get)),
      u.initializerClassName,
      u.activatorClassName,
      u.processContext.get
    )

  // the conversions in both directions are taken from the implicit views in scope
  val ms: Map[String, PersistanceMapper[_, _]] = Map(
    classOf[StopTask].getName -> new PersistanceMapper[StopTask, StopTaskReceivedPersisted](StopTaskReceivedPersisted.parseFrom),
    classOf[TimerTaskPayload].getName -> new PersistanceMapper[TimerTaskPayload, TimerTaskPayloadPersisted](
      TimerTaskPayloadPersisted.parseFrom
    ),
    classOf[TaskContext].getName -> new PersistanceMapper[TaskContext, TaskContextPersisted](
      TaskContextPersisted.parseFrom
    ),
    classOf[StartTask[_]].getName -> new PersistanceMapper[StartTask[_], TaskStartedPersisted](TaskStartedPersisted.parseFrom),
    classOf[EndTime].getName -> new PersistanceMapper[EndTime, TimerTaskEndTimePersisted](TimerTaskEndTimePersisted.parseFrom),
    classOf[TimerExpired].getName -> new PersistanceMapper[TimerExpired, TimerTaskTimerExpiredPersisted](
      TimerTaskTimerExpiredPersisted.parseFrom
    ),
    classOf[ProcessStarted[_]].getName -> new PersistanceMapper[ProcessStarted[_], ProcessRepoPrivateApiProcessStartedPersisted](
      ProcessRepoPrivateApiProcessStartedPersisted.parseFrom
    ),
    classOf[ProcessContext].getName -> new PersistanceMapper[ProcessContext, ProcessContextPersisted](
      ProcessContextPersisted.parseFrom
    ),
    classOf[ProcessFinished].getName -> new PersistanceMapper[ProcessFinished, ProcessRepoProcessFinishedPersisted](
      ProcessRepoProcessFinishedPersisted.parseFrom
    )
  )
}

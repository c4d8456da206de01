/*
 * Defines the task layer: ids, contexts, reply messages, JSON formats, and the TaskActivator route
 * by which an Initializer becomes actor Props. Task mixes into actors, giving them a
 * parent-process reference, a predicate helper and a default reply of None to predicate checks.
 * TimerTask is a persistent actor that journals its end time on first start. After a restart it
 * either reschedules the remaining delay or fires TimerExpired at once, and it forwards that
 * message to its parent process. Timer task names carry a class-name prefix, so the timer id can
 * be read back from the name.
 */
package net.daldato.rbpl.core
import java.time.{Duration, Instant}
import java.util.UUID
import java.util.concurrent.TimeUnit

import akka.actor.{Actor, ActorLogging, ActorRef, Cancellable, Props}
import akka.persistence.{PersistentActor, RecoveryCompleted}
import net.daldato.rbpl.core.process.{Process, ProcessContext}
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath, Json, OFormat}

import scala.concurrent.duration.FiniteDuration

package object task {

  type TaskName       = String
  type TransitionName = String

  case class TaskContext(taskId: TaskId, mayBeInitiatingResult: Option[ResultId], mayBeTransistionName: Option[TransitionName]) extends Context

  case class FinderResult(maybeActorRef: Option[(TaskInfo, ActorRef)])               extends Message.Reply
  case class FinderResults(actorRefs: scala.collection.Seq[(TaskInfo, ActorRef)]) extends Message.Reply

  case class TaskInfo(name: TaskName)

  object Serializers {
    implicit val taskInfoFormat: OFormat[TaskInfo] = Json.format
    /**
     * UUIDs are written as an object holding the string under "uuid", not as a bare string;
     * reading a malformed string fails in UUID.fromString.
     */
    implicit val uuidFormat: Format[UUID]          = (JsPath \ "uuid").format[String].inmap[UUID](UUID.fromString, _.toString)
    implicit val taskIdFormat: OFormat[TaskId]     = Json.format
  }

  private[core] trait UntypedTaskActivator {
    def propsForUntyped(processContext: Context, taskContext: Context, i: Initializer[_])(): Props
  }

  trait TaskActivator[P] extends UntypedTaskActivator {

    def propsFor(processContext: ProcessContext, taskContext: TaskContext, initializer: Initializer[P])(): Props

    /**
     * A context of the wrong class throws ClassCastException right here, while a wrong payload
     * type only fails later, when the payload is used.
     */
    override def propsForUntyped(processContext: Context, taskContext: Context, initializer: Initializer[_])(): Props =
      // NOTE the payload type of the initializer is not checked at runtime
      this.propsFor(
        processContext = processContext.asInstanceOf[ProcessContext],
        taskContext    = taskContext.asInstanceOf[TaskContext],
        initializer    = initializer.asInstanceOf[Initializer[P]]
      )()

  }

  case class TaskDescriptor(
      name: TaskName
    , processContext: ProcessContext
    , context: TaskContext
    , initializerDescriptor: String // Description of the initializer, not its payload
  )

  case class TaskId(id: UUID)

  object TaskId {
    def create(): TaskId = TaskId(id = UUID.randomUUID)
  }

  case class ResultId(id: UUID)

  object ResultId {
    def create(): ResultId = ResultId(id = UUID.randomUUID)
  }

  trait Task { this: Actor =>

    case object Initialize

    val descriptor: TaskDescriptor

    /**
     * Queues Initialize to self, so it is handled before any message sent after start.
     */
    override def preStart(): Unit = self ! Initialize

    protected def parentProcess: ActorRef = context.parent

    def predicateArgument: Any = None

    /** Convenient method for accessing task predicate from "inside" */
    def predicate(f: PartialFunction[Any, Boolean]): Boolean = if (f.isDefinedAt(this.predicateArgument)) f(this.predicateArgument) else false

    def receiveDefaultCheckPredicate: Receive = {
      case _: Process.CheckPredicate => sender() ! None
    }

  }

  type TimerId = String

  class TimerTask(
      val descriptor: TaskDescriptor
    , duration: FiniteDuration
    , timerId: TimerId
  ) extends Task with PersistentActor with ActorLogging {

    import TimerTask._

    /**
     * Computed when the actor is built, but it is journaled only on a fresh start with nothing to
     * recover.
     */
    val endTime: EndTime = EndTime(Instant.now.plusMillis(duration.toMillis))

    var isRestarted: Boolean = false // Set once an end time has been recovered

    /**
     * Keyed on the task id, so a restarted actor with the same TaskContext replays its earlier
     * EndTime.
     */
    override def persistenceId: String = this.descriptor.context.taskId.id.toString

    /**
     * Example: with a 10s duration, a restart 4s in replays the first end time and schedules the
     * remaining 6s; a restart after 12s fires at once.
     */
    override def receiveRecover: Receive = {
      case EndTime(tsp) if this.isExpired(tsp) =>
        isRestarted = true
        self ! timerExpiredMessage
      case EndTime(tsp) =>
        isRestarted = true
        // Positive here, because the previous case has already caught end times in the past.
        scheduleOnce(d = FiniteDuration(Duration.between(Instant.now, tsp).toMillis, TimeUnit.MILLISECONDS))
      // Only on a fresh start: sending endTime to self routes it through receiveCommand, where it
      // is persisted.
      case RecoveryCompleted if !isRestarted =>
        self ! endTime
    }

    override def receiveCommand: Receive = receiveDefaultCheckPredicate orElse {
      // The timer is started only after the end time is journaled, and it runs for the full
      // duration from that moment.
      case e@EndTime(_) =>
        persist(e) { _ =>
          log.info("Setting endTime={} for timerId={}", e, this.timerId)
          scheduleOnce(duration)
        }
      // Both scheduled and immediate expiries arrive here and are passed up to the parent process.
      case e@TimerExpired(_, _, _) =>
        log.info("Timer expired for timerId={}", this.timerId)
        this.parentProcess ! e
    }

    /**
     * Each call makes a new ResultId.
     */
    private[core] def timerExpiredMessage: TimerExpired = TimerExpired(this.timerId, this.descriptor.context, ResultId.create)

    /**
     * Strictly before now, so an end time equal to now is not yet expired.
     */
    private[core] def isExpired(i: Instant): Boolean = i.isBefore(Instant.now())

    private[core] def scheduleOnce(d: FiniteDuration): Cancellable = {
      import context.dispatcher
      context.system.scheduler.scheduleOnce(
        delay    = d
      , receiver = self
      , message  = timerExpiredMessage
      )
    }

    override def preStart(): Unit = log.info("Starting timer with id={} and duration={}", timerId, duration)

  }

  object TimerTask {

    case class TimerExpired(timerId: TimerId, taskContext: TaskContext, resultId: ResultId) extends TaskResult {
      override def description: String = s"TimerExpired(timerId=$timerId)"
    }

    case class EndTime(tsp: Instant)

    case class TimerTaskPayload(timerId: TimerId, duration: FiniteDuration)

    val activator: TaskActivator[TimerTaskPayload] = new TaskActivator[TimerTaskPayload] {

      override def propsFor(processContext: ProcessContext, taskContext: TaskContext, i: Initializer[TimerTaskPayload])(): Props =
        Props(
          new TimerTask(
            descriptor = TaskDescriptor(i.name, processContext, taskContext, i.description)
            , duration = i.payload.duration
            , timerId  = i.payload.timerId
          )
        )
    }

    def apply(timerId: TimerId, duration: FiniteDuration): Initializer[TimerTaskPayload] =
      Initializer(
        name = taskNameForId(timerId)
        , payload = TimerTaskPayload(timerId, duration)
      )

    /**
     * Example: id "t1" gives the name "TimerTask-t1", and timerIdFromName on that name returns
     * Some("t1"); names without the prefix give None.
     */
    val namePrefix: String = s"${classOf[TimerTask].getSimpleName}-"

    def taskNameForId(id: TimerId): TaskName = s"${namePrefix}$id"

    def isTimerTask(taskName: TaskName): Boolean = taskName.startsWith(namePrefix)

    def timerIdFromName(taskName: TaskName): Option[TimerId] =
      if (isTimerTask(taskName))
        Some(taskName.substring(namePrefix.length))
      else
        None

  }

  /** Actor tasks should send completion result message to parent that can be derived from this trait */
  trait TaskResult {
    /**
     * Lets the receiving process tell apart results of the same task.
     */
    val resultId: ResultId
    def taskContext: TaskContext
    def description: String = this.toString
  }

}

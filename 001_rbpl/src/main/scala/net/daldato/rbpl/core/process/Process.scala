package net.daldato.rbpl.core.process

import java.util.concurrent.TimeUnit

import akka.actor._
import akka.contrib.pattern.ReceivePipeline
import akka.contrib.pattern.ReceivePipeline.{HandledCompletely, Inner}
import akka.pattern.ask
import akka.persistence._
import net.daldato.rbpl.core.{Initializer, Message}
import net.daldato.rbpl.core.process.AndThenAPI.{AndThenTask, AndThenAction, StopProcessAction, AndThenAPI}
import net.daldato.rbpl.core.process.ProcessPrivateApi._
import net.daldato.rbpl.core.process.ProcessRepo.{ProcessFinished, FindWithPredicate}
import net.daldato.rbpl.core.task._
import shapeless.ops.hlist.{ToList, Mapper}
import shapeless.HList

import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration
import scala.util.control.ControlThrowable

/**
  * Common behaviour of a business process: starting and stopping task actors, persisting task results
  * and recording the process history.
  * Tasks are defined as [[Initializer]]'s which contain all information to instantiate a task actor.
  */

protected[core] trait Process { this: PersistentActor with ReceivePipeline with ActorLogging ⇒

  /**
    * object ProcessContext which wraps IO and provides context for client code.
    *
    * @return the process context
    */
  protected val ctx: ProcessContext

  /**
    * The argument object to be passed into the predicates.
    *
    * @return a valid argument for the predicate
    */
  def predicateArgument: Any

  def checkPredicate(f: PartialFunction[Any, Boolean]): Boolean = {
    val arg = predicateArgument
    // The isDefinedAt check makes a predicate that does not cover the argument return false
    // instead of throwing MatchError.
    f.isDefinedAt(arg) && f(arg)
  }

  // unique persistenceId
  def persistenceId: String = getClass.getSimpleName + "-" + ctx.processId

  // tasks running
  var activeTasks = Map.empty[TaskId, (TaskName, ActorRef)]

  private var completedTasks = Map.empty[TaskId, (TaskName, ActorRef)]

  // history recorder
  var historyRecorder: ProcessHistoryRecorder

  /**
    * Helper method to stop tasks within pipeline and persistReceive handlers.
    *
    * Tries to stops given task. It's synchronous and does not persist any events. Stops the task actor
    * and puts task into the completedTasks container
    *
    * @param tid task id
    */
  protected def stopTask(tid: TaskId): Unit = {
    // An unknown or already stopped id only logs a warning, so stopping the same task twice leaves
    // the maps unchanged.
    if (activeTasks.contains(tid)) {
      val task = activeTasks(tid)
      // context.stop terminates the actor asynchronously, but the bookkeeping below moves the task
      // to completedTasks right away.
      context stop task._2
      completedTasks = completedTasks + (tid -> task)
      activeTasks = activeTasks - tid
      recordTaskStopped(tid)

      log.info("Task stopped: {}", tid)
    }
    else log.warning("stopTask failed: Task with taskid={} not found!", tid)
  }

  /**
    * Persist the result, then record it, invoke the handler and process the and-then actions.
    *
    * @param result the task result
    * @param action a handler function
    */
  protected def persistAndHandleResult[A <: TaskResult](result: A)(action: A => Unit): AndThenAPI = (andThenActions: Seq[AndThenAction]) ⇒
    persist(result) { e ⇒
      try {
        log.debug("result persisted {}", e)
        recordTaskResult(e)
        action(e)

        val msgsToProcess: Seq[ProcessApi] = andThenActions map {
          case at: AndThenTask         ⇒ at.execute(e, self)
          case sp: StopProcessAction   ⇒ sp.execute(ctx.correlationId, self)
        }
        // The resulting API messages are sent back to self so that they go through the ProcessAll
        // handler and are persisted before they take effect, rather than acting directly inside
        // this callback.
        self ! ProcessAll(msgsToProcess)
      } catch {
        // Control-flow throwables pass through unchanged. Any other error is wrapped, so the actor
        // fails with the handler's cause attached.
        case ex: ControlThrowable ⇒ throw ex
        case ex: Throwable        ⇒ throw new IllegalStateException("Error caught while invoking persistAndHandleResult handler", ex)
      }
    }

  /**
    * Just persist the result without invoking a handler
    *
    * @param result the task result
    */
  protected def persistResult[A <: TaskResult](result: A): AndThenAPI = persistAndHandleResult(result) { _ ⇒ }

  protected def startTask(s: (TaskDescriptor, Props)): Unit = {
    val a = newTaskActor(s)
    activeTasks = activeTasks + (s._1.context.taskId -> (s._1.name, a))
    recordTaskStarted(s)

    log.info(s"New task started: ${s._1}, ref: " + a)
  }

  /**
   * The child name combines task name and id. It must be unique among the current children, or
   * actorOf throws.
   */
  protected def newTaskActor(s: (TaskDescriptor, Props)):  ActorRef = context.actorOf(s._2, s._1.name + "-" + s._1.context.taskId.id)

  protected def recordTaskStarted(s: (TaskDescriptor, Props)): Unit = historyRecorder = historyRecorder.recordTaskStarted(s._1)
  protected def recordTaskResult[A <: TaskResult](result: A): Unit = historyRecorder = historyRecorder.recordTaskResult(result)
  protected def recordTaskStopped(tid: TaskId): Unit = historyRecorder = historyRecorder.recordTaskStopped(tid)

  protected def allActiveTasks: Map[TaskId, (TaskName, ActorRef)] = activeTasks
  protected def allCompletedTasks: Map[TaskId, (TaskName, ActorRef)] = completedTasks

  protected def stopProcess(): Unit = {
    log.info("stop process, forward to repo")
    context.parent ! ProcessFinished(ctx.correlationId)
  }

}

/**
  * Holds the request\reply messages to be used to communicate with the running process actor.
  */
object Process {
  case object GetHistory

  /**
    * Common message for sync. querying running processes with predicates using Actor's ask pattern.
    *
    * This message is send to the process to check against a concrete predicate.
    *
    * @param p the predicate object.
    */
  case class CheckPredicate(p: PartialFunction[Any, Boolean])

  case object AllActiveTasks extends Message.Request[ActiveTasks]
  case class ActiveTasks(ts: Map[TaskId, (TaskName, ActorRef)]) extends Message.Reply
}

private[core] object ProcessPrivateApi {
  sealed trait ProcessApi
  case class StartTask[P](initializer: Initializer[P], initializerClassName: String, activatorClassName: String, taskContext: TaskContext) extends ProcessApi
  case class StartTimer[P, A <: TaskActivator[P]](initializer: Initializer[P], activator: A, taskId: TaskId, timerId: String) extends ProcessApi
  case class StopTask(taskId: TaskId, resultDescription: String) extends ProcessApi
  case class StopTaskByName(taskName: TaskName, resultDescription: String) extends ProcessApi
  case class StopTimer(timerId: TimerId, description: String) extends ProcessApi
  case object StopProcess extends ProcessApi
  /**
    * The result of various API methods. Holds a result from processing the AndThenProcessing DSL
    * @param privateApiMessages one or more Process API messages
    */
  case class ProcessAll(privateApiMessages: Seq[ProcessApi])
}

/**
  * The sole purpose of a business process for task management is to start and stop tasks according to the state changes.
  * Tasks are defined via [[Initializer]]s which contains all necessary information to spawn an actor of a [[Task]].
  * This defines the [[akka.persistence.Recovery]] process and persists the task management events.
  *
  *
  * @param initialTasks       the HList of initial tasks to start: contains about all information of the concrete tasks to start
  * @param processInitializer optionally contains the initializer which created this process
  * @tparam T HList of tasks to invoke
  * @tparam RES HList of result types for a given T HList
  */
abstract class BaseProcess[T <: HList,  RES <: HList](val initialTasks: T, val processInitializer: Option[Initializer[_]] = None)
                                                     (implicit activatorMapper: Mapper.Aux[ActivatorMapper.type, T, RES],
                                                      _toList: ToList[RES, StartTask[_]]) extends ReceivePipeline with PersistentActor
                                                                                                                  with   Process
                                                                                                                  with   ActorLogging {

  import Process.CheckPredicate

  /**
   * Used by the ask to each task in FindWithPredicate.
   */
  implicit val timeout = akka.util.Timeout(FiniteDuration(1, TimeUnit.SECONDS))

  // history recorder
  var historyRecorder = new ProcessHistoryRecorder(processInitializer.map(_.name).getOrElse(this.getClass.getSimpleName), processInitializer.map(_.payload))

  private[core] var tasksStarted: Map[TaskId, (TaskDescriptor, Props)] = Map.empty
  private[core] var tasksStopped: List[TaskId] = List.empty

  pipelineOuter {
    // An empty batch persists nothing and is just consumed.
    case r: ProcessAll if r.privateApiMessages.isEmpty ⇒
      HandledCompletely

    case r: ProcessAll if r.privateApiMessages.nonEmpty ⇒
      // Each message is persisted first, and only then applied by this handler, one at a time and
      // in order. On replay the same events are routed to the RECOVERY cases instead.
      persistAll(scala.collection.immutable.Seq(r.privateApiMessages: _*)) {
        case p: StartTask[_] ⇒
          // Needs a public no-arg constructor on the named class. A missing class or a wrong type
          // throws inside the persist handler.
          val activator = Class.forName(p.activatorClassName).newInstance.asInstanceOf[UntypedTaskActivator]
          startTask(TaskDescriptor(p.initializer.name, ctx, p.taskContext, p.initializer.description), activator.propsForUntyped(ctx, p.taskContext, p.initializer))

        case r: StopTask ⇒
          stopTask(r.taskId)

        case r: StopTaskByName ⇒
          // Only the first task found with that name is stopped, and Map iteration order decides
          // which one.
          activeTasks.find(_._2._1 == r.taskName) foreach {t ⇒ stopTask(t._1)}

        case r: StopTimer ⇒
          activeTasks.find(_._2._1 == TimerTask.taskNameForId(r.timerId)) foreach {t ⇒ stopTask(t._1)}

        case StopProcess ⇒
          stopProcess()
      }
      HandledCompletely

    case Process.GetHistory ⇒
      sender() ! historyRecorder.history
      HandledCompletely

    case CheckPredicate(p) ⇒
      // Replies None when the predicate does not match, so the asker always gets an answer.
      sender() ! (if(checkPredicate(p)) Some((ctx, self)) else None)
      HandledCompletely

    //-------------- RECOVERY ----------------
    case PersistentRepr(payload, _) if payload.isInstanceOf[StartTask[_]] ⇒
      // During replay only the descriptors and Props are collected. Actors are spawned at
      // RecoveryCompleted, and only if no stop of the same task was replayed.
      val p = payload.asInstanceOf[StartTask[_]]
      val activator = Class.forName(p.activatorClassName).newInstance.asInstanceOf[UntypedTaskActivator]
      val initializer = p.initializer
      tasksStarted = tasksStarted + (p.taskContext.taskId -> (TaskDescriptor(initializer.name, ctx, p.taskContext, initializer.description), activator.propsForUntyped(ctx, p.taskContext, initializer)))
      HandledCompletely

    case PersistentRepr(payload, _) if payload.isInstanceOf[StopTask] || payload.isInstanceOf[StopTaskByName] || payload.isInstanceOf[StopTimer] ⇒
      // A stop by name or timer id is resolved, as when it was applied, to a started task of that
      // name not yet stopped. The ids are matched against tasksStarted at RecoveryCompleted.
      def notStopped(name: TaskName) = tasksStarted.find(t ⇒ t._2._1.name == name && !tasksStopped.contains(t._1)).map(_._1)
      tasksStopped = (payload match {
        case r: StopTask       ⇒ Some(r.taskId)
        case r: StopTaskByName ⇒ notStopped(r.taskName)
        case r: StopTimer      ⇒ notStopped(TimerTask.taskNameForId(r.timerId))
      }).toList ++ tasksStopped
      HandledCompletely

    case repr @ PersistentRepr(e, _) if e.isInstanceOf[TaskResult] ⇒
      val result = e.asInstanceOf[TaskResult]
      // The persist callback in persistAndHandleResult does not run on replay, so the history
      // entry for a result is rebuilt here after the inner recovery handler has seen the event.
      Inner(repr) andAfter recordTaskResult(result)

    case RecoveryCompleted ⇒
      Inner(RecoveryCompleted) andAfter {
        // only start tasks which are not stopped during recovery
        tasksStarted.filterNot(t => tasksStopped.contains(t._1)).values
          .foreach(startTask)

        // only tasks which are not available in activeProcesses
        self ! ProcessAll(InitialTasksToStart.findNotStarted(activatorMapper(initialTasks).toList[StartTask[_]], tasksStarted))

        // Tasks stopped before the crash are not respawned. They are only replayed into the
        // history: first their start here, then their stop below, so the recorder sees them in
        // that order.
        tasksStarted.filter(t => tasksStopped.contains(t._1)).values
          .foreach(recordTaskStarted)

        tasksStopped foreach recordTaskStopped

        log.debug("Recovery completed for persistenceId={}", persistenceId)
      }

    //-------------- Methods for accessing the internal state from outside ----------------
    case FindWithPredicate(p) ⇒
      import context.dispatcher
      // sender() must be captured here because it is no longer valid inside the Future callback.
      val requester = sender()
      val at: Iterable[Future[Option[(TaskInfo, ActorRef)]]] = activeTasks.values.map(t ⇒ (t._2 ? CheckPredicate(p)).mapTo[Option[(TaskInfo, ActorRef)]])
      // If any single ask fails, for example by exceeding the 1 second timeout, the requester gets
      // an empty result even when other tasks matched.
      Future sequence at onComplete  {
        case util.Success(bs) ⇒
          log.debug("Found tasks: {}", bs)
          requester ! FinderResults(bs.flatten.toSeq)

        case util.Failure(t) ⇒
          log.error(t, "Failure while evaluating predicate {}", p)
          requester ! FinderResults(Nil)
      }
      HandledCompletely

    case Process.AllActiveTasks ⇒
      sender() ! Process.ActiveTasks(activeTasks)
      HandledCompletely
  }

  override protected def onPersistRejected(cause: Throwable, event: Any, seqNr: Long): Unit = {
    super.onPersistRejected(cause, event, seqNr) // logging

    // A rejected write is turned into an exception, so the actor fails instead of carrying on with
    // state that was never stored.
    throw new IllegalStateException("onPersistRejected", cause)
  }

}

object InitialTasksToStart {
  /**
    * Filters out tasks already available in tasksStarted
    *
    * In case that more than one instances of the same task ''and'' the same payload are created, this algorithm
    * will not work properly.
    *
    * @param initialTasks initial tasks as defined by business process
    * @param tasksStarted started tasks (maybe already stopped)
    * @return the initial tasks not yet started
    */
  def findNotStarted(initialTasks: Seq[StartTask[_]], tasksStarted: Map[TaskId, (TaskDescriptor, Props)]): Seq[StartTask[_]] =
    // Assumes the already started tasks are the leading initial tasks, so only the trailing ones
    // are returned. With 3 initial and 1 started task, the last 2 are returned. If more tasks were
    // started than defined, max(..., 0) yields an empty Seq.
    initialTasks.takeRight(math.max(initialTasks.size - tasksStarted.size, 0))
}

/*
 * Carries stopwatch state across the thread hops of Scala and Java futures. Where work leaves a
 * thread (completing, adding a callback, scheduling a runnable), each timekeeper on that thread
 * suspends its stopwatches and the results are wrapped in an opaque context object. When the
 * callback or runnable starts elsewhere, that context is swapped in and the worker's own suspended
 * state is returned, then restored on completion. Two contexts, such as callback and completion or
 * two joined Java futures, are merged per timekeeper.
 */
package cinnamon.akka

import cinnamon.instrument.java.future.{ JavaFutureInstrumentation, EmptyJavaFutureInstrumentation }
import cinnamon.instrument.scala.future.{ ScalaFutureInstrumentation, EmptyScalaFutureInstrumentation }
import com.calvotor.cinnamon.stopwatch.Timekeeper.Stopwatches
import com.calvotor.cinnamon.stopwatch.{ Stopwatch, Timekeeper }
import java.util.concurrent.{ CompletableFuture, Executor }
import scala.collection.immutable
import scala.concurrent.{ ExecutionContext, Future }

object StopwatchFutureInstrumentation {

  /**
   * Null stands for "nothing to carry"; every method taking a context treats anything that is not
   * a Timekeepers, null included, as empty.
   */
  val EmptyContext: AnyRef = null

  /**
   * Both builders only create this when at least one pair exists, so data is never empty.
   */
  final class Timekeepers(
    val data: immutable.Seq[(Timekeeper, Stopwatches)])

  /**
   * Returns EmptyContext for the shared empty set, an empty set, or when no timekeeper yielded
   * non-empty stopwatches; elements that are not a Timekeeper are skipped.
   */
  def suspendTimekeepers(): AnyRef = {
    val timekeepers = Stopwatch.getStopwatches()
    // Identity comparison with the shared empty set is checked before isEmpty.
    if (timekeepers eq Stopwatch.emptyStopwatchSet) EmptyContext
    else if (!timekeepers.isEmpty) {
      val suspended = immutable.Seq.newBuilder[(Timekeeper, Stopwatches)]
      timekeepers foreach {
        case t: Timekeeper ⇒
          val stopwatches = t.suspendStopwatches()
          // Dropping Stopwatches.empty results means a thread whose timekeepers had nothing
          // running yields null instead of a wrapper.
          if (stopwatches ne Stopwatches.empty) suspended += (t → stopwatches)
        case _ ⇒ // ignore other keepers
      }

      val data = suspended.result()

      if (data.isEmpty) EmptyContext
      else new Timekeepers(data)
    } else EmptyContext
  }

  /**
   * First resumes empty stopwatches on the thread's own timekeepers, then hands the context's
   * suspended stopwatches to their timekeepers; a null context only does the first step.
   */
  def resumeTimekeepers(context: AnyRef): Unit = {
    val timekeepers = Stopwatch.getStopwatches()

    // resume empty stopwatches on the current thread
    if ((timekeepers ne Stopwatch.emptyStopwatchSet) && timekeepers.nonEmpty)
      timekeepers foreach {
        case t: Timekeeper ⇒ t.resumeEmptyStopwatches()
        case _             ⇒ // ignore other keepers
      }

    // assign suspended stopwatches to the current thread
    context match {
      case t: Timekeepers ⇒ t.data foreach {
        case (timekeeper, stopwatches) ⇒ timekeeper.resumeStopwatches(stopwatches)
      }
      case _ ⇒
    }
  }

  /**
   * Suspending before resuming captures what the thread held beforehand; that returned context is
   * what the matching Completed hook passes back to resumeTimekeepers.
   */
  def swapTimekeepers(context: AnyRef): AnyRef = {
    val timekeepers = suspendTimekeepers()
    resumeTimekeepers(context)
    timekeepers
  }

  val EmptyStopwatches: immutable.Seq[(Timekeeper, Stopwatches)] = Nil
  def getStopwatches(context: AnyRef): immutable.Seq[(Timekeeper, Stopwatches)] = context match {
    case t: Timekeepers ⇒ t.data
    case _              ⇒ EmptyStopwatches
  }

  /**
   * Example: first holds (A, s1), second holds (A, s2) and (B, s3); the result holds A with
   * mergeStopwatches(s1, s2) and B with mergeStopwatches(Stopwatches.empty, s3). Result order
   * follows the mutable map's iteration, not input order.
   */
  def mergeTimekeepers(firstContext: AnyRef, secondContext: AnyRef): AnyRef = {
    val firstSuspended = getStopwatches(firstContext)
    val secondSuspended = getStopwatches(secondContext)
    if (firstSuspended.isEmpty && secondSuspended.isEmpty) EmptyContext
    else {
      val merged = scala.collection.mutable.Map.empty[Timekeeper, Stopwatches]
      merged ++= firstSuspended
      secondSuspended foreach {
        case (timekeeper, stopwatches) ⇒
          merged(timekeeper) = timekeeper.mergeStopwatches(merged.getOrElse(timekeeper, Stopwatches.empty), stopwatches)
      }
      new Timekeepers(merged.toSeq: immutable.Seq[(Timekeeper, Stopwatches)])
    }
  }

}

object StopwatchScalaFutureInstrumentation {
  def create(): ScalaFutureInstrumentation = new StopwatchScalaFutureInstrumentation
}

/**
 * CallbackAdded runs on the registering thread and futureCompleting on the completing one;
 * CallbackScheduled merges both contexts, Started swaps the merge in on the worker, Completed
 * restores the worker's saved state.
 */
final class StopwatchScalaFutureInstrumentation extends EmptyScalaFutureInstrumentation {
  import StopwatchFutureInstrumentation._

  override def futureCompleting(future: Future[_]): AnyRef =
    suspendTimekeepers()

  override def futureCallbackAdded(future: Future[_], executor: ExecutionContext): AnyRef =
    suspendTimekeepers()

  override def futureCallbackScheduled(future: Future[_], executor: ExecutionContext, callbackContext: AnyRef, completingContext: AnyRef): AnyRef =
    mergeTimekeepers(callbackContext, completingContext)

  override def futureCallbackStarted(future: Future[_], executor: ExecutionContext, scheduledContext: AnyRef): AnyRef =
    swapTimekeepers(scheduledContext)

  override def futureCallbackCompleted(future: Future[_], executor: ExecutionContext, startedContext: AnyRef): Unit =
    resumeTimekeepers(startedContext)

  /**
   * Runnables have no completing side, so the scheduling thread's context alone is carried to
   * Started.
   */
  override def futureRunnableScheduled(future: Future[_], executor: ExecutionContext): AnyRef =
    suspendTimekeepers()

  override def futureRunnableStarted(future: Future[_], executor: ExecutionContext, scheduledContext: AnyRef): AnyRef =
    swapTimekeepers(scheduledContext)

  override def futureRunnableCompleted(future: Future[_], executor: ExecutionContext, startedContext: AnyRef): Unit =
    resumeTimekeepers(startedContext)
}

object StopwatchJavaFutureInstrumentation {
  def create(): JavaFutureInstrumentation = new StopwatchJavaFutureInstrumentation
}

final class StopwatchJavaFutureInstrumentation extends EmptyJavaFutureInstrumentation {
  import StopwatchFutureInstrumentation._

  override def futureCompleting(future: CompletableFuture[_]): AnyRef =
    suspendTimekeepers()

  override def futureJoin(first: CompletableFuture[_], second: CompletableFuture[_], firstContext: AnyRef, secondContext: AnyRef): AnyRef =
    // Arguments are passed second first, so the second future's stopwatches seed the map and the
    // first's are merged into them.
    mergeTimekeepers(secondContext, firstContext)

  override def futureCallbackAdded(future: CompletableFuture[_], executor: Executor): AnyRef =
    suspendTimekeepers()

  override def futureCallbackScheduled(future: CompletableFuture[_], executor: Executor, callbackContext: AnyRef, completingContext: AnyRef): AnyRef =
    mergeTimekeepers(callbackContext, completingContext)

  override def futureCallbackStarted(future: CompletableFuture[_], executor: Executor, scheduledContext: AnyRef): AnyRef =
    swapTimekeepers(scheduledContext)

  override def futureCallbackCompleted(future: CompletableFuture[_], executor: Executor, startedContext: AnyRef): Unit =
    resumeTimekeepers(startedContext)

  override def futureRunnableScheduled(future: CompletableFuture[_], executor: Executor): AnyRef =
    suspendTimekeepers()

  override def futureRunnableStarted(future: CompletableFuture[_], executor: Executor, scheduledContext: AnyRef): AnyRef =
    swapTimekeepers(scheduledContext)

  override def futureRunnableCompleted(future: CompletableFuture[_], executor: Executor, startedContext: AnyRef): Unit =
    resumeTimekeepers(startedContext)
}

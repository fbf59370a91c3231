// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.java.future

import java.util.concurrent.{ CompletableFuture, Executor }

/**
 * The hooks around CompletableFutures: as for Scala futures, plus futureJoin, which combines the
 * contexts of two futures into one.
 */
abstract class JavaFutureInstrumentation {

  def futureCompleting(future: CompletableFuture[_]): AnyRef

  def futureJoin(first: CompletableFuture[_], second: CompletableFuture[_], firstContext: AnyRef, secondContext: AnyRef): AnyRef

  def futureCallbackAdded(future: CompletableFuture[_], executor: Executor): AnyRef

  def futureCallbackScheduled(future: CompletableFuture[_], executor: Executor, callbackContext: AnyRef, completingContext: AnyRef): AnyRef

  def futureCallbackStarted(future: CompletableFuture[_], executor: Executor, scheduledContext: AnyRef): AnyRef

  def futureCallbackCompleted(future: CompletableFuture[_], executor: Executor, startedContext: AnyRef): Unit

  def futureRunnableScheduled(future: CompletableFuture[_], executor: Executor): AnyRef

  def futureRunnableStarted(future: CompletableFuture[_], executor: Executor, scheduledContext: AnyRef): AnyRef

  def futureRunnableCompleted(future: CompletableFuture[_], executor: Executor, startedContext: AnyRef): Unit
}

/**
 * Hooks that do nothing and return null contexts.
 */
class EmptyJavaFutureInstrumentation extends JavaFutureInstrumentation {

  override def futureCompleting(future: CompletableFuture[_]): AnyRef = null

  override def futureJoin(first: CompletableFuture[_], second: CompletableFuture[_], firstContext: AnyRef, secondContext: AnyRef): AnyRef = null

  override def futureCallbackAdded(future: CompletableFuture[_], executor: Executor): AnyRef = null

  override def futureCallbackScheduled(future: CompletableFuture[_], executor: Executor, callbackContext: AnyRef, completingContext: AnyRef): AnyRef = null

  override def futureCallbackStarted(future: CompletableFuture[_], executor: Executor, scheduledContext: AnyRef): AnyRef = null

  override def futureCallbackCompleted(future: CompletableFuture[_], executor: Executor, startedContext: AnyRef): Unit = ()

  override def futureRunnableScheduled(future: CompletableFuture[_], executor: Executor): AnyRef = null

  override def futureRunnableStarted(future: CompletableFuture[_], executor: Executor, scheduledContext: AnyRef): AnyRef = null

  override def futureRunnableCompleted(future: CompletableFuture[_], executor: Executor, startedContext: AnyRef): Unit = ()
}

// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.scala.future

import scala.concurrent.{ ExecutionContext, Future }

/**
 * The hooks around Scala futures: completing and callback-added contexts meet in the scheduled
 * hook; each scheduled context goes to started, and each started context to completed.
 */
abstract class ScalaFutureInstrumentation {

  def futureCompleting(future: Future[_]): AnyRef

  def futureCallbackAdded(future: Future[_], executor: ExecutionContext): AnyRef

  def futureCallbackScheduled(future: Future[_], executor: ExecutionContext, callbackContext: AnyRef, completingContext: AnyRef): AnyRef

  def futureCallbackStarted(future: Future[_], executor: ExecutionContext, scheduledContext: AnyRef): AnyRef

  def futureCallbackCompleted(future: Future[_], executor: ExecutionContext, startedContext: AnyRef): Unit

  def futureRunnableScheduled(future: Future[_], executor: ExecutionContext): AnyRef

  def futureRunnableStarted(future: Future[_], executor: ExecutionContext, scheduledContext: AnyRef): AnyRef

  def futureRunnableCompleted(future: Future[_], executor: ExecutionContext, startedContext: AnyRef): Unit
}

/**
 * Hooks that do nothing and return null contexts.
 */
class EmptyScalaFutureInstrumentation extends ScalaFutureInstrumentation {

  override def futureCompleting(future: Future[_]): AnyRef = null

  override def futureCallbackAdded(future: Future[_], executor: ExecutionContext): AnyRef = null

  override def futureCallbackScheduled(future: Future[_], executor: ExecutionContext, callbackContext: AnyRef, completingContext: AnyRef): AnyRef = null

  override def futureCallbackStarted(future: Future[_], executor: ExecutionContext, scheduledContext: AnyRef): AnyRef = null

  override def futureCallbackCompleted(future: Future[_], executor: ExecutionContext, startedContext: AnyRef): Unit = ()

  override def futureRunnableScheduled(future: Future[_], executor: ExecutionContext): AnyRef = null

  override def futureRunnableStarted(future: Future[_], executor: ExecutionContext, scheduledContext: AnyRef): AnyRef = null

  override def futureRunnableCompleted(future: Future[_], executor: ExecutionContext, startedContext: AnyRef): Unit = ()
}

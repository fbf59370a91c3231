// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka.scheduler

import scala.concurrent.duration.FiniteDuration

/**
 * The hooks around a task scheduled once: scheduled returns the context that started or cancelled
 * gets, and started returns the context that completed gets.
 */
abstract class AkkaSchedulerInstrumentation {

  def scheduleOnceScheduled(delay: FiniteDuration): AnyRef

  def scheduleOnceRunnableStarted(scheduledContext: AnyRef): AnyRef

  /**
   * The throwable is the task's failure, or null when it ran through.
   */
  def scheduleOnceRunnableCompleted(startedContext: AnyRef, throwable: Throwable): Unit

  def scheduleOnceRunnableCancelled(scheduledContext: AnyRef): Unit
}

object AkkaSchedulerInstrumentation {

  /**
   * Thrown while creating an instrumentation that has nothing to do; the host then goes without it.
   */
  class DisabledException(msg: String) extends RuntimeException(msg)
}

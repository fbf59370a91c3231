/*
 * Carries running stopwatches from the moment a one-shot task is scheduled to when it runs.
 * Scheduling suspends the current stopwatches and returns them as the scheduled context. On start,
 * the running thread's stopwatches are suspended and the scheduled ones resumed, and the suspended
 * set is returned as the started context. On completion that set is resumed, which restores the
 * thread's earlier state. Cancellation does nothing with the scheduled context.
 */
package cinnamon.akka

import akka.actor.ActorSystem
import cinnamon.instrument.akka.scheduler.AkkaSchedulerInstrumentation
import com.calvotor.cinnamon.akka.Stopwatch
import com.calvotor.cinnamon.akka.Stopwatch.DefaultTimekeeper
import com.calvotor.cinnamon.stopwatch.Timekeeper.Stopwatches

import scala.concurrent.duration.FiniteDuration

object StopwatchAkkaSchedulerInstrumentation {
  def create(system: ActorSystem): StopwatchAkkaSchedulerInstrumentation =
    new StopwatchAkkaSchedulerInstrumentation(system)
}

/**
 * Instrumentation for akka-scheduler that keeps track of the stopwatches when scheduling an event
 * and restores them when the event runs.
 */
class StopwatchAkkaSchedulerInstrumentation(system: ActorSystem) extends AkkaSchedulerInstrumentation {
  /**
   * timekeeper reads this during construction, so it must stay declared first; a null result
   * selects the empty timekeeper.
   */
  val actorInstrumentation = CinnamonActorInstrumentation.getFrom(system)

  def fromActorInstrumentation[T](getFrom: (CinnamonActorInstrumentation) => T, orElseCreate: => T): T =
    if (actorInstrumentation != null) getFrom(actorInstrumentation)
    else orElseCreate

  val timekeeper: DefaultTimekeeper =
    fromActorInstrumentation(_.timekeeper, Stopwatch.EmptyDefaultTimekeeper)

  if (!timekeeper.isEnabled) throw new AkkaSchedulerInstrumentation.DisabledException("")

  def getStopwatches: Stopwatches =
    timekeeper.suspendStopwatches()

  /**
   * Contexts that are not Stopwatches, null included, are ignored.
   */
  def setStopwatches(context: AnyRef): Unit = context match {
    case s: Stopwatches => timekeeper.resumeStopwatches(s)
    case _              => ()
  }

  /**
   * Returns the set that was running before the swap, such as the worker thread's stopwatches, so
   * the completion hook can put it back.
   */
  def swapStopwatches(context: AnyRef): Stopwatches = {
    val stopwatches = getStopwatches
    setStopwatches(context)
    stopwatches
  }

  override def scheduleOnceScheduled(delay: FiniteDuration): AnyRef = getStopwatches

  override def scheduleOnceRunnableStarted(scheduledContext: AnyRef): AnyRef = swapStopwatches(scheduledContext)

  override def scheduleOnceRunnableCompleted(startedContext: AnyRef, throwable: Throwable): Unit = setStopwatches(startedContext)

  override def scheduleOnceRunnableCancelled(scheduledContext: AnyRef): Unit = ()
}

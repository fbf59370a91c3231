/*
 * Carries running stopwatches across an akka-persistence write. persistEventCalled suspends the
 * caller's stopwatches and returns them as the event context. persistEventWritten suspends
 * whatever is running at that point, resumes the event's set and returns the suspended one.
 * persistEventDone resumes that returned set, so for each event the three hooks must run in this
 * order.
 */
package cinnamon.akka

import akka.actor.{ ActorRef, ActorSystem }
import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation.DisabledException
import cinnamon.instrument.akka.persistence.EmptyAkkaPersistenceInstrumentation
import com.calvotor.cinnamon.akka.Stopwatch
import com.calvotor.cinnamon.akka.Stopwatch.DefaultTimekeeper
import com.calvotor.cinnamon.stopwatch.Timekeeper.Stopwatches

object StopwatchAkkaPersistenceInstrumentation {
  def create(system: ActorSystem): StopwatchAkkaPersistenceInstrumentation =
    new StopwatchAkkaPersistenceInstrumentation(system)
}

/**
 * Instrumentation for akka-persistence that keeps track of the stopwatches when persisting an event
 * and restores them when all the callbacks have been called.
 */
class StopwatchAkkaPersistenceInstrumentation(system: ActorSystem) extends EmptyAkkaPersistenceInstrumentation {
  /**
   * This must be initialised before timekeeper, which reads it through fromActorInstrumentation;
   * when the system has no actor instrumentation, the empty timekeeper is used.
   */
  val actorInstrumentation = CinnamonActorInstrumentation.getFrom(system)

  def fromActorInstrumentation[T](getFrom: (CinnamonActorInstrumentation) => T, orElseCreate: => T): T =
    if (actorInstrumentation != null) getFrom(actorInstrumentation)
    else orElseCreate

  val timekeeper: DefaultTimekeeper =
    fromActorInstrumentation(_.timekeeper, Stopwatch.EmptyDefaultTimekeeper)

  // Construction fails when the timekeeper reports that it is disabled, so no instance exists
  // without enabled stopwatches.
  if (!timekeeper.isEnabled) throw new DisabledException("")

  def getStopwatches: Stopwatches =
    timekeeper.suspendStopwatches()

  /**
   * Contexts of any other type, null included, are ignored.
   */
  def setStopwatches(context: AnyRef): Unit = context match {
    case s: Stopwatches => timekeeper.resumeStopwatches(s)
    case _              => ()
  }

  def swapStopwatches(context: AnyRef): Stopwatches = {
    val stopwatches = getStopwatches
    setStopwatches(context)
    stopwatches
  }

  override def persistEventCalled(actorRef: ActorRef, event: Any, commandEnvelope: Any): AnyRef =
    getStopwatches

  override def persistEventWritten(actorRef: ActorRef, event: Any, eventContext: AnyRef): AnyRef =
    swapStopwatches(eventContext)

  override def persistEventDone(actorRef: ActorRef, event: Any, eventContext: AnyRef): Unit =
    setStopwatches(eventContext)
}

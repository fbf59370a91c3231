package com.calvotor.cinnamon.stopwatch

import java.util.concurrent.atomic.AtomicReference

/**
 * Times a named piece of work that may cross threads and actors. It starts where it is added and
 * is recorded wherever `stop(name)` is called, once.
 */
trait Stopwatch {
  /**
   * Starts the named stopwatch, runs the body and stops it, also when the body throws.
   */
  def wrap[T](name: String, body: => T): T
  def wrap(name: String, runnable: Runnable): Unit

  /**
   * Starts the named stopwatch and runs the body; the stopwatch keeps running wherever the work
   * travelled until `stop(name)` is called there.
   */
  def start[T](name: String, body: => T): T
  def start(name: String, runnable: Runnable): Unit

  /**
   * Starts the named stopwatch on this thread.
   */
  def activate(name: String): Unit

  /**
   * Stops the named stopwatch running on this thread and records it.
   */
  def stop(name: String): Unit
}

object Stopwatch {

  /**
   * The one shared empty set, returned while no keeper has joined, so callers can compare it by
   * reference.
   */
  val emptyStopwatchSet: Set[Stopwatch] = Set.empty

  private[this] val stopwatches = new AtomicReference[Set[Stopwatch]](emptyStopwatchSet)

  /**
   * The keepers in use: every enabled Timekeeper joins when it is made.
   */
  def getStopwatches(): Set[Stopwatch] = stopwatches.get

  private[stopwatch] def join(stopwatch: Stopwatch): Unit =
    stopwatches.updateAndGet(_ + stopwatch)
}

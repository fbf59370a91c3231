/*
 * Supplies each actor system with a Stopwatch as an Akka extension, picked from the Cinnamon actor
 * instrumentations that the system exposes. None gives a no-op stopwatch, one gives its own
 * timekeeper, and several give a wrapper that forwards to every timekeeper. If reading the
 * instrumentations throws, a warning is logged and the no-op stopwatch is used. Each lookup
 * through apply or get checks, once per extension instance, whether the stopwatch is disabled, and
 * logs a warning if it is.
 */
package com.calvotor.cinnamon.akka

import akka.actor._
import cinnamon.akka.CinnamonActorInstrumentation

import com.calvotor.cinnamon.stopwatch.Timekeeper.{ Stopwatches, StopwatchTimer }
import com.calvotor.cinnamon.stopwatch.{ Stopwatch, StopwatchBlocks, Timekeeper }

trait StopwatchExtension extends Stopwatch with Extension {
  @volatile private var alreadyChecked: Boolean = false
  /**
   * Returns true on the first call and false on every later call, because the first call flips the
   * volatile flag.
   */
  def shouldCheck: Boolean = {
    val res = alreadyChecked
    if (!res) alreadyChecked = true
    !res
  }
}

object Stopwatch extends ExtensionId[StopwatchExtension] with ExtensionIdProvider {

  override def createExtension(system: ExtendedActorSystem): StopwatchExtension =
    // Chooses by how many instrumentations there are: zero, exactly one, or two or more.
    try CinnamonActorInstrumentation.getAllFrom(system) match {
      case Seq() => EmptyStopwatch
      case Seq(single) => single.getTimekeeper
      case multiple => new MultiTimekeeper(multiple.map(_.getTimekeeper))
    } catch {
      // Any Throwable raised while reading the instrumentations is logged as a warning and
      // replaced by the no-op stopwatch.
      case _: Throwable =>
        system.log.warning("Cannot access Cinnamon Stopwatch from actor system [{}]. Is the Cinnamon agent enabled?", system.name)
        EmptyStopwatch
    }

  override def lookup(): ExtensionId[StopwatchExtension] = Stopwatch

  /**
   * Only Timekeeper and MultiTimekeeper can report being disabled, so the no-op stopwatch never
   * logs here. After an instance's first lookup, shouldCheck is false and later lookups skip the
   * check.
   */
  private def logOnceIfDisabled(extension: StopwatchExtension, system: ActorSystem): Unit =
    if (extension.shouldCheck) {
      val shouldLog = extension match {
        case tk: Timekeeper      => tk.isEnabled == false
        case mtk: MultiTimekeeper => mtk.isEnabled == false
        case _                   => false
      }
      if (shouldLog) {
        system.log.warning("Using Stopwatch Extension in actor system [{}], but Stopwatches are disabled", system.name)
      }
    }

  /**
   * Both apply and get pass through logOnceIfDisabled, so whichever is called first runs the
   * one-time check.
   */
  override def apply(system: ActorSystem): StopwatchExtension = {
    val extension = super.apply(system)
    logOnceIfDisabled(extension, system)
    extension
  }

  override def get(system: ActorSystem): StopwatchExtension = {
    val extension = super.get(system)
    logOnceIfDisabled(extension, system)
    extension
  }

  /**
   * Runs the given bodies and runnables directly without timing them, and ignores activate and
   * stop.
   */
  private val EmptyStopwatch: StopwatchExtension = new StopwatchExtension {
    override def wrap[T](name: String, body: => T): T = body
    override def wrap(name: String, runnable: Runnable): Unit = runnable run
    override def start[T](name: String, body: => T): T = body
    override def start(name: String, runnable: Runnable): Unit = runnable.run
    override def activate(name: String): Unit = ()
    override def stop(name: String): Unit = ()
  }

  private val emptyTimers = Map.empty[String, StopwatchTimer]

  abstract class DefaultTimekeeper(recordActiveTime: Boolean, isEnabled: Boolean) extends Timekeeper(recordActiveTime, isEnabled)
    with StopwatchExtension

  /**
   * A disabled timekeeper built with recordActiveTime and isEnabled both false, whose every
   * operation does nothing. Its get returns null, startTime returns 0, and getAll returns an empty
   * map.
   */
  val EmptyDefaultTimekeeper = new DefaultTimekeeper(false, false) {
    override def wrap[T](name: String, body: => T): T = body
    override def wrap(name: String, runnable: Runnable): Unit = runnable run
    override def start[T](name: String, body: => T): T = body
    override def start(name: String, runnable: Runnable): Unit = runnable.run
    override def activate(name: String): Unit = ()
    override def add(name: String): Unit = ()
    override def add(name: String, startTime: Long): Unit = ()
    override def add(name: String, startTime: Long, recordActiveTime: Boolean): Unit = ()
    override def isActive(name: String): Boolean = false
    override def getAll: Map[String, StopwatchTimer] = emptyTimers
    override def get(name: String, remove: Boolean): StopwatchTimer = null // scalastyle:off null
    override def startTime(name: String, remove: Boolean): Long = 0L
    override def stop(name: String): Unit = ()
    override def stop(name: String, stopTime: Long): Unit = ()
    override def remove(name: String): Unit = ()
    override def suspendStopwatches(): Stopwatches = Stopwatches.empty
    override def suspendStopwatches(suspendTime: Long): Stopwatches = Stopwatches.empty
    override def resumeStopwatches(suspended: Stopwatches): Unit = ()
    override def resumeStopwatches(suspended: Stopwatches, resumeTime: Long): Unit = ()
    override def resumeEmptyStopwatches(): Unit = ()
    override def mergeStopwatches(first: Stopwatches, second: Stopwatches): Stopwatches = Stopwatches.empty
    override def stopped(name: String, stopwatch: StopwatchTimer, stopTime: Long): Unit = ()
    override def stopped(name: String, elapsed: Long, active: Long): Unit = ()
  }

  private class MultiTimekeeper(timekeepers: Seq[DefaultTimekeeper]) extends StopwatchBlocks with StopwatchExtension {
    /**
     * True if at least one wrapped timekeeper is enabled. For example, flags (false, true) give
     * true, and an empty sequence gives false.
     */
    val isEnabled: Boolean = timekeepers.foldLeft(false)((r, tk) => r || tk.isEnabled)
    /**
     * Only add, remove and stop are forwarded to each wrapped timekeeper in order; all other
     * behaviour comes from StopwatchBlocks.
     */
    override def add(name: String): Unit = timekeepers.foreach(tk => tk.add(name))
    override def remove(name: String): Unit = timekeepers.foreach(tk => tk.remove(name))
    override def stop(name: String): Unit = timekeepers.foreach(tk => tk.stop(name))
  }
}

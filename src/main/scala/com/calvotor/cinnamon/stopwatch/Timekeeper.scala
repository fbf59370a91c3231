package com.calvotor.cinnamon.stopwatch

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.atomic.{ AtomicBoolean, AtomicLong }

import com.calvotor.cinnamon.stopwatch.Timekeeper.{ Stopwatches, StopwatchTimer }

/**
 * Keeps the running stopwatches of each thread. A thread's stopwatches travel as an immutable
 * Stopwatches (suspend on one thread, resume on another), and every place they reach shares the
 * same StopwatchTimer, so a stopwatch is recorded once, by the first `stop(name)`.
 *
 * Active time accrues while a stopwatch is in a thread's current set: a span opens when the set
 * is resumed (or the stopwatch added) and is added to the timer when the set is suspended,
 * replaced, or the stopwatch taken off. All times are System.nanoTime nanoseconds.
 */
abstract class Timekeeper(recordActiveTime: Boolean, val isEnabled: Boolean) extends StopwatchBlocks {

  private[this] val running = ThreadLocal.withInitial[Timekeeper.Running](() => new Timekeeper.Running)

  /**
   * Writes stopwatches into, and reads them from, the context bytes of a remote message.
   */
  val remote: Timekeeper.Remote = new Timekeeper.Remote

  override def add(name: String): Unit = add(name, System.nanoTime)

  def add(name: String, startTime: Long): Unit = add(name, startTime, recordActiveTime)

  /**
   * A stopwatch of that name already stopped elsewhere is replaced by a new one.
   */
  def add(name: String, startTime: Long, recordActiveTime: Boolean): Unit = {
    val thread = running.get
    val timers = thread.stopwatches.timers
    val timer = timers.getOrElse(name, null)
    if ((timer eq null) || timer.isStopped)
      thread.stopwatches = Stopwatches(timers.updated(name, new StopwatchTimer(startTime, recordActiveTime)))
  }

  def isActive(name: String): Boolean = {
    val timer = running.get.stopwatches.timers.getOrElse(name, null)
    (timer ne null) && !timer.isStopped
  }

  def getAll: Map[String, StopwatchTimer] = running.get.stopwatches.timers

  /**
   * The named stopwatch of this thread, or null; `remove` takes it off without recording it.
   */
  def get(name: String, remove: Boolean): StopwatchTimer =
    if (remove) take(name, System.nanoTime)
    else running.get.stopwatches.timers.getOrElse(name, null)

  /**
   * The start time of the named stopwatch of this thread, or 0 when there is none.
   */
  def startTime(name: String, remove: Boolean): Long = {
    val timer = get(name, remove)
    if (timer eq null) 0L else timer.startTime
  }

  override def stop(name: String): Unit = stop(name, System.nanoTime)

  def stop(name: String, stopTime: Long): Unit = {
    val timer = take(name, stopTime)
    if (timer ne null) stopped(name, timer, stopTime)
  }

  override def remove(name: String): Unit = take(name, System.nanoTime)

  /**
   * Records the stopwatch through the hook below, unless it was already stopped elsewhere.
   */
  def stopped(name: String, stopwatch: StopwatchTimer, stopTime: Long): Unit =
    if (stopwatch.stop())
      stopped(name, stopTime - stopwatch.startTime, if (stopwatch.recordActiveTime) stopwatch.activeTime else 0L)

  /**
   * Called once per stopwatch with its elapsed and active time in nanoseconds.
   */
  def stopped(name: String, elapsed: Long, active: Long): Unit

  /**
   * This thread's stopwatches, to travel with a message; the thread keeps running them.
   * Stopwatches.empty when there are none.
   */
  def suspendStopwatches(): Stopwatches =
    if (running.get.stopwatches eq Stopwatches.empty) Stopwatches.empty
    else suspendStopwatches(System.nanoTime)

  def suspendStopwatches(suspendTime: Long): Stopwatches = {
    val thread = running.get
    thread.closeSpan(suspendTime)
    thread.stopwatches
  }

  /**
   * This thread runs the given stopwatches from now, in place of its own.
   */
  def resumeStopwatches(suspended: Stopwatches): Unit =
    if ((suspended ne Stopwatches.empty) || (running.get.stopwatches ne Stopwatches.empty))
      resumeStopwatches(suspended, System.nanoTime)

  def resumeStopwatches(suspended: Stopwatches, resumeTime: Long): Unit = {
    val thread = running.get
    thread.closeSpan(resumeTime)
    thread.stopwatches = suspended
  }

  def resumeEmptyStopwatches(): Unit = resumeStopwatches(Stopwatches.empty)

  /**
   * Both sets in one; a name in both keeps the stopwatch that started first.
   */
  def mergeStopwatches(first: Stopwatches, second: Stopwatches): Stopwatches =
    if (first eq Stopwatches.empty) second
    else if (second eq Stopwatches.empty) first
    else Stopwatches(second.timers.foldLeft(first.timers) {
      case (timers, (name, timer)) =>
        val other = timers.getOrElse(name, null)
        if ((other ne null) && other.startTime <= timer.startTime) timers else timers.updated(name, timer)
    })

  private def take(name: String, time: Long): StopwatchTimer = {
    val thread = running.get
    val timers = thread.stopwatches.timers
    val timer = timers.getOrElse(name, null)
    if (timer ne null) {
      thread.accrue(timer, time)
      thread.stopwatches = Stopwatches(timers - name)
    }
    timer
  }

  // Joins last, so other threads never see a keeper without its fields.
  if (isEnabled) Stopwatch.join(this)
}

object Timekeeper {

  /**
   * An immutable set of running stopwatches by name, as suspended from a thread.
   */
  final class Stopwatches private (val timers: Map[String, StopwatchTimer])

  object Stopwatches {
    /**
     * The one shared empty set; callers compare it by reference.
     */
    val empty: Stopwatches = new Stopwatches(Map.empty)

    private[stopwatch] def apply(timers: Map[String, StopwatchTimer]): Stopwatches =
      if (timers.isEmpty) empty else new Stopwatches(timers)
  }

  /**
   * One running stopwatch, shared by every place it travelled to.
   */
  final class StopwatchTimer(val startTime: Long, val recordActiveTime: Boolean, initialActiveTime: Long) {
    def this(startTime: Long, recordActiveTime: Boolean) = this(startTime, recordActiveTime, 0L)

    private[this] val active = new AtomicLong(initialActiveTime)
    private[this] val done = new AtomicBoolean(false)

    /**
     * The active time of the spans closed so far.
     */
    def activeTime: Long = active.get

    def isStopped: Boolean = done.get

    private[stopwatch] def addActiveTime(time: Long): Unit = if (time > 0) active.addAndGet(time)

    /**
     * True for the first caller only.
     */
    private[stopwatch] def stop(): Boolean = done.compareAndSet(false, true)
  }

  /**
   * The stopwatches of one thread and the start of their current active span.
   */
  private final class Running {
    var stopwatches: Stopwatches = Stopwatches.empty
    private[this] var spanStart: Long = 0L

    /**
     * Adds the span up to `time` to every stopwatch here; a new span starts at `time`.
     */
    def closeSpan(time: Long): Unit = {
      stopwatches.timers.valuesIterator.foreach(accrue(_, time))
      spanStart = time
    }

    /**
     * A stopwatch added after the span opened counts from its own start.
     */
    def accrue(timer: StopwatchTimer, time: Long): Unit =
      if (timer.recordActiveTime) timer.addActiveTime(time - math.max(spanStart, timer.startTime))
  }

  /**
   * The remote format: the count, then per stopwatch its name (length and UTF-8 bytes), elapsed
   * and active time so far, and whether active time is recorded. Stopwatches already stopped are
   * left out.
   */
  class Remote {
    def suspendToBuffer(stopwatches: Stopwatches, buffer: ByteBuffer): Unit = {
      val now = System.nanoTime
      val timers = stopwatches.timers.filter { case (_, timer) => !timer.isStopped }
      buffer.putInt(timers.size)
      timers foreach {
        case (name, timer) =>
          val bytes = name.getBytes(UTF_8)
          buffer.putInt(bytes.length).put(bytes)
          buffer.putLong(now - timer.startTime).putLong(timer.activeTime)
          buffer.put(if (timer.recordActiveTime) 1.toByte else 0.toByte)
      }
    }

    /**
     * Elapsed time continues from the written value: the new start is now minus elapsed.
     */
    def resumeFromBuffer(buffer: ByteBuffer): Stopwatches = {
      val now = System.nanoTime
      val count = buffer.getInt
      Stopwatches(Iterator.fill(count) {
        val bytes = new Array[Byte](buffer.getInt)
        buffer.get(bytes)
        val elapsed = buffer.getLong
        val active = buffer.getLong
        val recordActiveTime = buffer.get != 0
        new String(bytes, UTF_8) -> new StopwatchTimer(now - elapsed, recordActiveTime, active)
      }.toMap)
    }
  }
}

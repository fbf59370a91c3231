package com.calvotor.cinnamon.stopwatch

/**
 * The Stopwatch blocks written once over `add`, `remove` and `stop`.
 */
trait StopwatchBlocks extends Stopwatch {
  /**
   * Starts the named stopwatch on this thread; a name already running stays as it is.
   */
  def add(name: String): Unit

  /**
   * Takes the named stopwatch off this thread without recording it.
   */
  def remove(name: String): Unit

  override def wrap[T](name: String, body: => T): T = {
    add(name)
    try body finally stop(name)
  }

  override def wrap(name: String, runnable: Runnable): Unit = wrap(name, runnable.run())

  /**
   * The stopwatch leaves this thread when the body ends but keeps running wherever it travelled.
   */
  override def start[T](name: String, body: => T): T = {
    add(name)
    try body finally remove(name)
  }

  override def start(name: String, runnable: Runnable): Unit = start(name, runnable.run())

  override def activate(name: String): Unit = add(name)
}

package cinnamon.time

object Timestamp {
  /**
   * Nanoseconds from the monotonic clock; only differences between two readings are meaningful.
   */
  def now: Long = System.nanoTime()

  /**
   * Stands for "no timestamp taken"; `now` does not return it.
   */
  final val none: Long = Long.MinValue
}

package com.calvotor.cinnamon.akka

import com.calvotor.cinnamon.metric.Recorder

/**
 * Provides timers.
 */
object Timer {

  /**
   * Provide an empty timer.
   */
  val None: Timer =
    new Timer {
      override val recorder = Recorder.NONE
    }
}

/**
 * A timer that records the execution times of synchronous code blocks.
 */
trait Timer {

  val recorder: Recorder

  /**
   * Times the execution of a synchronous block.
   *
   * @param block Synchronous code block.
   * @tparam R The return type of the code block.
   * @return The return value returned by the code block.
   */
  def time[R](block: => R): R = {
    // If block throws, the exception propagates and no time is recorded.
    val startTime = System.nanoTime()
    val result = block
    time(startTime, result)
  }

  private def time[R](startTime: Long, result: R): R = {
    val endTime = System.nanoTime()
    // Nanoseconds from the monotonic clock; start 1_000 and end 4_500 record 3_500.
    val elapsedTime = endTime - startTime
    recorder.record(elapsedTime)
    result
  }

  /**
   * Destroys the timer.
   */
  def destroy(): Unit =
    recorder.destroy()
}

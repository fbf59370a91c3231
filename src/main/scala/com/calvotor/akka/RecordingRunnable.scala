package com.calvotor.akka

import cinnamon.akka.DispatcherInstruments

/**
  * Wrapper for runnables which records how long the runnable was in the queue and how long it takes to execute.
  *
  * @param runnable             original runnable that should be executed
  * @param dispatcherInstruments instruments to record queue and execution times
  */
final class RecordingRunnable(
  runnable:              Runnable,
  dispatcherInstruments: DispatcherInstruments,
  queueTime:             Long
) extends Runnable {

  override def run(): Unit = {
    // queueTime must be a System.nanoTime reading taken at enqueue, since only differences between
    // nanoTime values are meaningful; the difference is the time spent queued.
    val startTime = System.nanoTime()
    dispatcherInstruments.removeFromQueueAndExecute(startTime - queueTime)
    try runnable.run()
    finally {
      // Runs in finally, so execution time is recorded even when the wrapped runnable throws.
      val endTime = System.nanoTime()
      dispatcherInstruments.finishExecuting(endTime - startTime)
    }
  }
}

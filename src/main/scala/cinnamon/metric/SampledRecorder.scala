package cinnamon.metric

import com.calvotor.cinnamon.metric.{ Metric, Recorder }

/**
 * Records a level, such as a mailbox size, at most once per sampling period: the highest level of
 * each period is recorded when a later period's first value arrives, and the last level is
 * recorded again for each whole period that passed without a value, at most `backfill` times. A
 * period of 0 records every value as it comes.
 */
final class SampledRecorder(recorder: Recorder, samplingPeriodNanos: Long, startTimestamp: Long, backfill: Long) extends Metric {
  private var period = 0L
  private var sampled = false
  private var highest = 0L
  private var last = 0L

  /**
   * @param value the level after the change
   * @param now the time of the change, in nanoseconds
   * @param delta the change, so value - delta was the level before it
   */
  def record(value: Long, now: Long, delta: Long): Unit =
    if (samplingPeriodNanos <= 0) recorder.record(value)
    else synchronized {
      val current = math.max(period, (now - startTimestamp) / samplingPeriodNanos)
      if (current > period) {
        if (sampled) recorder.record(highest)
        val empty = if (sampled) math.min(current - period - 1, backfill) else 0L
        var i = 0L
        while (i < empty) { recorder.record(last); i += 1 }
        period = current
        // the level held at the start of this period counts towards its highest value
        highest = math.max(value, value - delta)
      } else highest = if (sampled) math.max(highest, value) else math.max(value, value - delta)
      sampled = true
      last = value
    }

  def duplicate: SampledRecorder = new SampledRecorder(recorder, samplingPeriodNanos, startTimestamp, backfill)

  override def destroy(): Unit = recorder.destroy()
}

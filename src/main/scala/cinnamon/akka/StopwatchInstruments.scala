/*
 * Creates the metrics and time-limit warning event for one named stopwatch, records each stop's
 * elapsed time, rate and optional active time, and destroys them together at the end. The
 * companion object builds the threshold settings from the stopwatch config, with the old trace
 * section as fallback, and registers or unregisters them as MBeans.
 */
package cinnamon
package akka

import com.typesafe.config.Config
import com.calvotor.cinnamon.metric._
import com.calvotor.cinnamon.event._
import cinnamon.backend.CinnamonBackends
import cinnamon.mbean.{MBeansHandler, ThresholdSettingsInfo}

final class StopwatchInstruments(name: String, recordActiveTime: Boolean,
                                 akkaMeta: AkkaMeta, backends: CinnamonBackends) {

  import akkaMeta._

  val identity = StopwatchIdentity(name)
  val metricFactory = backends.metricsFor(identity)
  val eventFactory = backends.eventsFor(identity)

  val stopwatchTime = metricFactory.createRecorder(StopwatchDescriptor.StopwatchTime)
  val stopwatchRate = metricFactory.createRate(StopwatchDescriptor.StopwatchRate)
  /**
   * Recorder.NONE fills the field when active time is off, so destroy can call it without checking
   * the flag.
   */
  val stopwatchActiveTime = if (recordActiveTime) {
    metricFactory.createRecorder(StopwatchDescriptor.StopwatchActiveTime)
  } else {
    Recorder.NONE
  }

  val stopwatchTimeLimit = eventFactory.createWarning(StopwatchDescriptor.StopwatchTimeLimit)

  def stopped(elapsedTime: Long, activeTime: Long): Unit = {
    stopwatchTime.record(elapsedTime)
    stopwatchRate.mark()
    if (recordActiveTime) stopwatchActiveTime.record(activeTime)
  }

  def fireTimeLimitEvent(currentNanos: Long, thresholdNanos: Long): Unit = {
    // The warning carries both nanosecond values so a listener can compare the current time with
    // the limit.
    stopwatchTimeLimit.fire {
      EventData(
        "current-nanos" -> currentNanos,
        "threshold-nanos" -> thresholdNanos)
    }
  }

  def destroy(): Unit = {
    stopwatchTime.destroy()
    stopwatchRate.destroy()
    stopwatchActiveTime.destroy()
    stopwatchTimeLimit.destroy()
  }

}

object StopwatchInstruments {

  val StopwatchConfigKey = "cinnamon.stopwatch"
  val OldTraceConfigKey = "cinnamon.trace"

  case class StopwatchInfo(stopwatch: StopwatchInstruments, settings: ThresholdSettingsInfo)

  def thresholds(config: Config, actorSystemName: String): Map[String, ThresholdSettingsInfo] = {
    // getConfig throws if the cinnamon.stopwatch section is absent; only the old trace section is
    // optional.
    val stopwatchConfig = config.getConfig(StopwatchConfigKey)
    val combinedConfig = if (config.hasPath(OldTraceConfigKey)) {
      // Support for old trace configuration
      val traceConfig = config.getConfig(OldTraceConfigKey)
      // Keys set under cinnamon.stopwatch win; cinnamon.trace only supplies keys the stopwatch
      // section lacks.
      stopwatchConfig.withFallback(traceConfig)
    } else {
      stopwatchConfig
    }

    MBeansHandler.registerThresholds(StopwatchConfigKey, actorSystemName, combinedConfig)
  }

  /**
   * Expects the map returned by thresholds, under the same config key used to register it.
   */
  def unregisterThresholds(thresholds: Map[String, ThresholdSettingsInfo]) =
    MBeansHandler.unregisterThresholds(StopwatchConfigKey, thresholds)

}

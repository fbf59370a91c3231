/*
 * Reads named durations under a "thresholds" config section and registers each one with the
 * platform MBean server as a ThresholdSettings MBean. Each object name is
 * "<sectionKey>.<actorSystemName>-<n>.thresholds:type=<name>", with n the first free number
 * counting up from 1. The suffixed system name is kept in ThresholdSettingsInfo so
 * unregisterThresholds can rebuild the same ObjectName later.
 */
package cinnamon.mbean

import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit
import javax.management.{ InstanceAlreadyExistsException, ObjectName }

import com.typesafe.config.{ Config, ConfigException }
import cinnamon.compat.CollectionConverters._

object MBeansHandler {
  private final val mbeansServer = ManagementFactory.getPlatformMBeanServer
  final val thresholdsConfigHandle = "thresholds"

  def registerThresholds(sectionKey: String, actorSystemName: String, config: Config): Map[String, ThresholdSettingsInfo] = {
    // Registers under the first free "<actorSystemName>-<count>" name, counting up from the given count
    @scala.annotation.tailrec
    def registerMBean(mbean: ThresholdSettings, name: String, count: Int = 1): String = {
      // For example, system "sys", section "k" and threshold "x" first try
      // "k.sys-1.thresholds:type=x", then "k.sys-2..." if that name is taken.
      val candidate = actorSystemName + "-" + count
      try {
        mbeansServer.registerMBean(mbean, objectName(sectionKey, candidate, name))
        candidate
      } catch {
        case e: InstanceAlreadyExistsException ⇒
          registerMBean(mbean, name, count + 1)
      }
    }

    val thresholds = configuredThresholds(config)
    var namedThresholds = Map[String, ThresholdSettingsInfo]()
    thresholds.foreach {
      case (name, mbean) ⇒ namedThresholds = namedThresholds.updated(name,
        ThresholdSettingsInfo(registerMBean(mbean, name), mbean))
    }
    namedThresholds
  }

  def unregisterThresholds(sectionKey: String, thresholds: Map[String, ThresholdSettingsInfo]): Unit = {
    thresholds.foreach {
      case (name, thresholdSettingsInfo) ⇒
        // Any failure here, such as an MBean that is already gone, is ignored so the remaining
        // entries are still unregistered.
        try { mbeansServer.unregisterMBean(objectName(sectionKey, thresholdSettingsInfo.actorSystemNameUsed, name)) }
        catch { case _: Exception ⇒ }
    }
  }

  def configuredThresholds(config: Config): Map[String, ThresholdSettings] = {
    try {
      val thresholdsConfig = config.getConfig(thresholdsConfigHandle)
      // Each key becomes a threshold, and a value like "2s" is read as 2000 milliseconds.
      thresholdsConfig.root().keySet().asScala.map(name ⇒
        name → new ThresholdSettings(thresholdsConfig.getDuration(name, TimeUnit.MILLISECONDS))).toMap
    } catch {
      // ConfigException also covers a value that is not a duration, so one bad entry yields an
      // empty map for the whole section.
      case e: ConfigException ⇒ Map.empty // no thresholds configured, nothing to worry about
    }
  }

  def objectName(sectionKey: String, actorSystemName: String, name: String): ObjectName =
    new ObjectName(s"$sectionKey.$actorSystemName.$thresholdsConfigHandle:type=$name")
}
case class ThresholdSettingsInfo(actorSystemNameUsed: String, thresholdSettings: ThresholdSettings)

/*
 * Reads actor telemetry settings from a Typesafe Config tree and resolves them into concrete
 * report settings for each actor. fromConfig first flags configured deprecated paths and a
 * reporter/backend mismatch. It then hands per-group parsing to GenericActorConfiguration, with
 * ActorConfigSettings.extractFrom as the parser for each group. Finally it logs everything
 * collected in one shared ConfigReport. At runtime ActorConfiguration finds the groups matching an
 * actor's path, class and tags, and ActorReportSettings.apply folds their optional values over
 * built-in defaults, so a later group overrides an earlier one.
 */
package cinnamon.akka

import akka.actor.ActorRef
import cinnamon.compat.CollectionConverters._
import cinnamon.config.ConfigReport
import com.calvotor.cinnamon.logging.{ LoggingProvider, StandardOutLoggingProvider }
import com.typesafe.config.Config

import java.util.concurrent.TimeUnit
import scala.concurrent.duration._

object ActorConfiguration {
  /**
   * Boolean switch; deprecation entries are only checked when this is present and true.
   */
  final val CinnamonDeprecationInfo = "cinnamon.deprecation.show-deprecated-settings"
  /**
   * Each object in this list needs string fields path, from-version and text, because getString
   * throws if any one is absent.
   */
  final val CinnamonDeprecatedSettings = "cinnamon.deprecation.deprecated-settings"

  def fromConfig(config: Config): ActorConfiguration =
    fromConfig(config, StandardOutLoggingProvider.getDefault)

  /**
   * Every parser below writes into the same configReport, so its validation output reflects
   * deprecations and all group sections together; yields null when GenericActorConfiguration
   * returns no configuration.
   */
  def fromConfig(config: Config, loggingProvider: LoggingProvider): ActorConfiguration = {
    val configReport = ConfigReport()
    val log = loggingProvider.get(getClass)

    // catch deprecated and renamed top level settings and report them
    if (config.hasPath(CinnamonDeprecationInfo) && config.getBoolean(CinnamonDeprecationInfo) &&
      config.hasPath(CinnamonDeprecatedSettings)) {
      config.getObjectList(CinnamonDeprecatedSettings).asScala.foreach { o =>
        val c = o.toConfig
        // The entry's path is looked up in the full application config, not in the entry itself,
        // so a deprecation is reported only if the user actually set that path.
        if (config.hasPath(c.getString("path"))) {
          configReport.addError(s"*** DEPRECATED IN VERSION ${c.getString("from-version")}: ${c.getString("text")}")
        }
      }
    }

    // Any exception, such as a missing or non-list backends or reporters key, is swallowed, so
    // this check can only warn and never stops configuration.
    try {
      val backends = config.getStringList("cinnamon.backends")
      val reporters = config.getStringList("cinnamon.chmetrics.reporters")
      // Warns only when at least one reporter is listed while "chmetrics" is absent from the
      // backends list; an empty reporters list produces no warning.
      if (!reporters.isEmpty && !backends.contains("chmetrics"))
        loggingProvider.get("CodaHaleMetrics").warn(
          s"CodaHaleMetrics reporters $reporters are configured but the CodaHaleMetrics backend is not enabled. " +
            "Is the cinnamon-chmetrics dependency missing? See https://developer.calvotor.com/docs/telemetry/2.11.x/project/migration-2.11.html")
    } catch { case _: Exception => }

    val actorConfiguration =
      GenericActorConfiguration.fromConfig(
        config, "cinnamon.akka.actors", "cinnamon.defaults.akka.actors", loggingProvider, configReport,
        ActorConfigSettings.extractFrom)

    // Reported after group parsing so the sections added by extractFrom for every group appear in
    // the same report.
    configReport.reportValidationResult("Cinnamon Akka", config, log)

    actorConfiguration.map(v => new ActorConfiguration(v)).orNull
  }
}

/**
 * Thin wrapper that turns an actor reference into resolved ActorReportSettings using the parsed
 * group configuration.
 */
class ActorConfiguration(
  protected[akka] val actorConfiguration: GenericActorConfiguration[ActorConfigSettings]) {

  def getActorReportSettings(actorRef: ActorRef, clazz: Class[_], tags: Set[String]): ActorReportSettings =
    getActorReportSettings(actorRef, Some(clazz), tags)

  def getActorReportSettings(actorRef: ActorRef, clazz: Class[_]): ActorReportSettings =
    getActorReportSettings(actorRef, Some(clazz), Set.empty)

  /**
   * Groups are matched on the actor path's elements, for example a path /user/a/b gives the
   * elements user, a, b; the result may be null, as decided in ActorReportSettings.apply.
   */
  def getActorReportSettings(actorRef: ActorRef, clazz: Option[Class[_]], tags: Set[String]): ActorReportSettings =
    ActorReportSettings(actorRef, clazz, actorConfiguration.getActorGroups(actorRef.path.elements, clazz, tags), tags)

  /**
   * Same as the tagged overload with an empty tag set.
   */
  def getActorReportSettings(actorRef: ActorRef, clazz: Option[Class[_]]): ActorReportSettings =
    ActorReportSettings(actorRef, clazz, actorConfiguration.getActorGroups(actorRef.path.elements, clazz, Set.empty), Set.empty)
}

/**
 * Raw per-group values: None in an Option field, or 0 in a threshold field, means the group did
 * not set it, and ActorReportSettings.apply then keeps the earlier value.
 */
case class ActorConfigSettings(
  traceable: Option[Boolean],
  propagation: Option[Boolean],
  routers: Option[Boolean],
  connections: Option[Boolean],
  mailboxSizeSamplingPeriod: Option[Long],
  mailboxSizeSamplingBackfill: Option[Long],
  stashSizeSamplingPeriod: Option[Long],
  stashSizeSamplingBackfill: Option[Long],
  mailboxSizeThreshold: Int,
  stashSizeThreshold: Int,
  mailboxTimeNanosThreshold: Long,
  processingTimeNanosThreshold: Long,
  remoteMessageSizeThreshold: Long,
  messageType: Option[Boolean])

object ActorConfigSettings {
  /**
   * Shared Some instances returned by extractBoolean instead of allocating a new Option each time.
   */
  val Enabled: Option[Boolean] = Some(true)
  val Disabled: Option[Boolean] = Some(false)

  final val MailboxSizeSamplingPeriod = "metrics.mailbox-size.sampling-period"
  final val MailboxSizeSamplingBackfill = "metrics.mailbox-size.sampling-backfill"
  final val StashSizeSamplingPeriod = "metrics.stash-size.sampling-period"
  final val StashSizeSamplingBackfill = "metrics.stash-size.sampling-backfill"

  /**
   * Builds one group's settings from its config block, adding report sections in a fixed order:
   * name, switches, metric settings, thresholds.
   */
  def extractFrom(actorGroupName: String, config: Config, configReport: ConfigReport): ActorConfigSettings = {

    def extractBoolean(config: Config, key: String): Option[Boolean] =
      if (config.hasPath(key)) {
        val enabled = config.getBoolean(key)
        // Booleans are reported at indent 2, while metric and threshold values below use indent 4
        // under their headings.
        configReport.addSection(2, key, enabled)
        if (enabled) Enabled else Disabled
      } else None

    def extractDurationNanos(config: Config, key: String): Option[Long] =
      if (config.hasPath(key)) {
        // The raw text is reported but the value is converted, so "500ms" is shown as written and
        // stored as 500000000 nanoseconds.
        configReport.addSection(4, key, config.getString(key))
        Some(config.getDuration(key, TimeUnit.NANOSECONDS))
      } else None

    def extractLong(config: Config, key: String): Option[Long] =
      if (config.hasPath(key)) {
        configReport.addSection(4, key, config.getString(key))
        Some(config.getLong(key))
      } else None

    def extractTraceable(config: Config): Option[Boolean] =
      extractBoolean(config, "traceable")

    // "mdc" is only consulted when "propagation" is not set
    def extractPropagation(config: Config): Option[Boolean] =
      // orElse takes its argument by name, so when propagation is set the mdc key is never read
      // and adds no report entry.
      extractBoolean(config, "propagation") orElse
        extractBoolean(config, "mdc")

    def extractRouters(config: Config): Option[Boolean] =
      extractBoolean(config, "routers")

    def extractConnections(config: Config): Option[Boolean] =
      extractBoolean(config, "experimental.connections")

    def extractSamplingPeriods(settings: ActorConfigSettings, config: Config): ActorConfigSettings =
      // Without a metrics block all four sampling fields stay None; with one, each key that is
      // absent also stays None.
      if (!config.hasPath("metrics")) settings
      else {
        configReport.addSection(2, "Metric settings:")
        val mailboxSizeSamplingPeriod = extractDurationNanos(config, MailboxSizeSamplingPeriod)
        val mailboxSizeSamplingBackfill = extractLong(config, MailboxSizeSamplingBackfill)
        val stashSizeSamplingPeriod = extractDurationNanos(config, StashSizeSamplingPeriod)
        val stashSizeSamplingBackfill = extractLong(config, StashSizeSamplingBackfill)

        settings.copy(
          mailboxSizeSamplingPeriod = mailboxSizeSamplingPeriod,
          mailboxSizeSamplingBackfill = mailboxSizeSamplingBackfill,
          stashSizeSamplingPeriod = stashSizeSamplingPeriod,
          stashSizeSamplingBackfill = stashSizeSamplingBackfill)
      }

    def extractThresholds(settings: ActorConfigSettings, config: Config): ActorConfigSettings =
      if (!config.hasPath("thresholds")) settings
      else {
        val config_thresholds = config.getConfig("thresholds")
        configReport.addSection(2, "Threshold values:")
        // An empty thresholds block still prints its heading but leaves the settings unchanged.
        if (config_thresholds.isEmpty) settings
        else {

          val mailboxSizeThreshold =
            if (config_thresholds.hasPath("mailbox-size")) {
              val mailboxSize = config_thresholds.getInt("mailbox-size")
              configReport.addSection(4, "mailbox-size", mailboxSize)
              mailboxSize
            } else 0

          val stashSizeThreshold =
            if (config_thresholds.hasPath("stash-size")) {
              val stashSize = config_thresholds.getInt("stash-size")
              configReport.addSection(4, "stash-size", stashSize)
              stashSize
            } else 0

          val mailboxTimeNanosThreshold =
            if (config_thresholds.hasPath("mailbox-time")) {
              configReport.addSection(4, "mailbox-time", config_thresholds.getString("mailbox-time"))
              config_thresholds.getDuration("mailbox-time", TimeUnit.NANOSECONDS)
            } else 0L

          val processingTimeNanosThreshold =
            if (config_thresholds.hasPath("processing-time")) {
              configReport.addSection(4, "processing-time", config_thresholds.getString("processing-time"))
              config_thresholds.getDuration("processing-time", TimeUnit.NANOSECONDS)
            } else 0L

          val remoteMessageSizeThreshold: Long =
            if (config_thresholds.hasPath("remote-message-size")) {
              configReport.addSection(4, "remote-message-size", config_thresholds.getString("remote-message-size"))
              // getBytes accepts size units, so "1KiB" is stored as 1024.
              config_thresholds.getBytes("remote-message-size")
            } else 0L

          // Update the settings with the thresholds
          settings.copy(
            mailboxSizeThreshold = mailboxSizeThreshold,
            stashSizeThreshold = stashSizeThreshold,
            mailboxTimeNanosThreshold = mailboxTimeNanosThreshold,
            processingTimeNanosThreshold = processingTimeNanosThreshold,
            remoteMessageSizeThreshold = remoteMessageSizeThreshold)
        }
      }

    def extractMessageType(config: Config): Option[Boolean] =
      extractBoolean(config, "message-type")

    configReport.addSection(0, "\nSetting Section:")
    configReport.addSection(2, "name", actorGroupName)

    // Sampling and threshold fields start empty and are filled by the two steps below, each
    // returning a copy.
    var settings = ActorConfigSettings(
      traceable = extractTraceable(config),
      propagation = extractPropagation(config),
      routers = extractRouters(config),
      connections = extractConnections(config),
      mailboxSizeSamplingPeriod = None,
      mailboxSizeSamplingBackfill = None,
      stashSizeSamplingPeriod = None,
      stashSizeSamplingBackfill = None,
      mailboxSizeThreshold = 0,
      stashSizeThreshold = 0,
      mailboxTimeNanosThreshold = 0L,
      processingTimeNanosThreshold = 0L,
      remoteMessageSizeThreshold = 0L,
      messageType = extractMessageType(config))

    settings = extractSamplingPeriods(settings, config)
    settings = extractThresholds(settings, config)

    settings
  }
}

/**
 * Fully resolved values for one actor, with every option reduced to a concrete value by
 * ActorReportSettings.apply.
 */
case class ActorReportSettings(
  reportBy: Seq[ReportBy],
  traceable: Boolean,
  propagation: Boolean,
  routers: Boolean,
  connections: Boolean,
  mailboxSizeSamplingPeriod: Long,
  mailboxSizeSamplingBackfill: Long,
  stashSizeSamplingPeriod: Long,
  stashSizeSamplingBackfill: Long,
  mailboxSizeThreshold: Int,
  stashSizeThreshold: Int,
  mailboxTimeNanosThreshold: Long,
  processingTimeNanosThreshold: Long,
  remoteMessageSizeThreshold: Long,
  messageType: Boolean) {

  // named after the first report-by entry; groups and tags use all their names, sorted
  def traceableName: String = {
    // An empty reportBy yields a null name rather than an empty string.
    if (reportBy.isEmpty) null
    else {
      reportBy.head match {
        case a: ReportByClass    => a.clazz.getName
        case i: ReportByInstance => i.path
        // Only the first entry's type is checked; if it is a group, every group entry is joined,
        // so groups b and a give "a b", and entries of other kinds are ignored.
        case g: ReportByGroup    => reportBy.collect({ case g: ReportByGroup => g.group }).sorted.mkString(" ")
        case t: ReportByTag      => reportBy.collect({ case t: ReportByTag => t.tag }).sorted.mkString(" ")
      }
    }
  }
}

object ActorReportSettings {

  /**
   * One second expressed in nanoseconds, 1000000000, matching the nanosecond unit
   * extractDurationNanos produces.
   */
  final val DefaultMailboxSizeSamplingPeriod: Long = 1.second.toNanos
  final val DefaultMailboxSizeSamplingBackfill = 4L
  final val DefaultStashSizeSamplingPeriod: Long = 1.second.toNanos
  final val DefaultStashSizeSamplingBackfill = 4L

  def apply(actorRef: ActorRef, clazz: Class[_], allSettings: ActorGroups[ActorConfigSettings], tags: Set[String]): ActorReportSettings =
    apply(actorRef, Some(clazz), allSettings, tags)

  def apply(actorRef: ActorRef, clazz: Option[Class[_]], allSettings: ActorGroups[ActorConfigSettings], tags: Set[String]): ActorReportSettings = {
    // Baseline when no group sets a value: not traceable, propagation and routers on, connections
    // and message types off.
    var traceable = false
    var propagation = true
    var routers = true
    var connections = false

    var mailboxSizeSamplingPeriod = DefaultMailboxSizeSamplingPeriod
    var mailboxSizeSamplingBackfill = DefaultMailboxSizeSamplingBackfill
    var stashSizeSamplingPeriod = DefaultStashSizeSamplingPeriod
    var stashSizeSamplingBackfill = DefaultStashSizeSamplingBackfill

    var mailboxSizeThreshold = 0
    var stashSizeThreshold = 0
    var mailboxTimeNanosThreshold = 0L
    var processingTimeNanosThreshold = 0L
    var remoteMessageSizeThreshold = 0L

    var messageType = false

    // Groups are applied in the order ActorGroups supplies them, and each set value replaces the
    // running one: traceable true in the first group and unset in the second stays true, while
    // false in the second gives false.
    allSettings.actorGroups.foreach { actorGroup =>

      val settings = actorGroup.settings
      traceable = settings.traceable.getOrElse(traceable)
      propagation = settings.propagation.getOrElse(propagation)
      routers = settings.routers.getOrElse(routers)
      connections = settings.connections.getOrElse(connections)

      mailboxSizeSamplingPeriod = settings.mailboxSizeSamplingPeriod.getOrElse(mailboxSizeSamplingPeriod)
      mailboxSizeSamplingBackfill = settings.mailboxSizeSamplingBackfill.getOrElse(mailboxSizeSamplingBackfill)
      stashSizeSamplingPeriod = settings.stashSizeSamplingPeriod.getOrElse(stashSizeSamplingPeriod)
      stashSizeSamplingBackfill = settings.stashSizeSamplingBackfill.getOrElse(stashSizeSamplingBackfill)

      // Only non-zero thresholds override, so a later group cannot clear a threshold set by an
      // earlier group back to 0.
      if (settings.mailboxSizeThreshold != 0) mailboxSizeThreshold = settings.mailboxSizeThreshold
      if (settings.stashSizeThreshold != 0) stashSizeThreshold = settings.stashSizeThreshold
      if (settings.mailboxTimeNanosThreshold != 0) mailboxTimeNanosThreshold = settings.mailboxTimeNanosThreshold
      if (settings.processingTimeNanosThreshold != 0) processingTimeNanosThreshold = settings.processingTimeNanosThreshold
      if (settings.remoteMessageSizeThreshold != 0) remoteMessageSizeThreshold = settings.remoteMessageSizeThreshold

      messageType = settings.messageType.getOrElse(messageType)
    }

    // Report-by entries are matched on the path string without address, together with the class
    // and tags.
    val reportBy = allSettings.reportBy(actorRef.path.toStringWithoutAddress, clazz, tags)
    // Null is returned only when nothing matches for reporting and the resolved tracing switches
    // equal the defaults; an actor with traceable true or propagation false still gets settings
    // even without report-by entries.
    if (reportBy.isEmpty && !traceable && propagation)
      null // null settings signals not to use tracing explicitly
    else
      ActorReportSettings(
        reportBy,
        traceable,
        propagation,
        routers,
        connections,
        mailboxSizeSamplingPeriod,
        mailboxSizeSamplingBackfill,
        stashSizeSamplingPeriod,
        stashSizeSamplingBackfill,
        mailboxSizeThreshold,
        stashSizeThreshold,
        mailboxTimeNanosThreshold,
        processingTimeNanosThreshold,
        remoteMessageSizeThreshold,
        messageType)
  }
}

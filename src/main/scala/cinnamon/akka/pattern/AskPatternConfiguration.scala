/*
 * Builds per-actor settings for reporting the ask pattern from Typesafe config. fromConfig parses
 * each actor group under the ask-pattern key, with defaults, through
 * AskPatternConfigSettings.extractFrom, and wraps the result in AskPatternConfiguration. For a
 * given actor, getAskPatternReportSettings finds the groups that match its path, class and tags.
 * It then merges their optional flags into an AskPatternReportSettings.
 */
package cinnamon.akka.pattern

import akka.actor.ActorRef
import cinnamon.akka.{ ActorGroups, GenericActorConfiguration, ReportBy }
import cinnamon.config.ConfigReport
import cinnamon.instrument.akka.ActorInstrumentation
import com.calvotor.cinnamon.logging.{ LoggingProvider, StandardOutLoggingProvider }
import com.typesafe.config.Config

object AskPatternConfiguration {

  def getOrRegisterNew(registry: ActorInstrumentation.DataRegistry, config: Config,
                       loggingProvider: LoggingProvider): AskPatternConfiguration =
    // The factory is passed as a function, so config is parsed only if the registry invokes it.
    registry.getOrRegisterNew(classOf[AskPatternConfiguration], () => fromConfig(config, loggingProvider))

  def fromConfig(config: Config, loggingProvider: LoggingProvider = StandardOutLoggingProvider.getDefault) = {
    val configReport = ConfigReport()
    val log = loggingProvider.get(getClass)
    val askPatternConfiguration =
      GenericActorConfiguration.fromConfig[AskPatternConfigSettings](config,
        "cinnamon.akka.ask-pattern.actors", "cinnamon.defaults.akka.ask-pattern.actors",
        loggingProvider, configReport, {
          (actorGroupName: String, config: Config, configReport: ConfigReport) =>
            AskPatternConfigSettings.extractFrom(actorGroupName, config, configReport)
        })
    // Runs after all groups are parsed, because extractFrom records each key into configReport as
    // it reads it.
    configReport.reportValidationResult("Cinnamon Ask Pattern", config, log)
    // Returns null rather than None when no configuration results, so callers must null-check.
    askPatternConfiguration.map(new AskPatternConfiguration(_)).orNull
  }
}

class AskPatternConfiguration(actorConfiguration: GenericActorConfiguration[AskPatternConfigSettings]) {

  def getAskPatternReportSettings(actorRef: ActorRef, actorClass: Class[_], tags: Set[String]): AskPatternReportSettings = {
    // A missing class becomes None.
    val classOpt = Option(actorClass)

    val allSettings = actorConfiguration.getActorGroups(actorRef.path.elements, classOpt, tags)
    AskPatternReportSettings(actorRef, classOpt, tags, allSettings)
  }
}

final case class AskPatternReportSettings(
  reportBy: Seq[ReportBy],
  messageType: Boolean,
  sourceLocation: Boolean
)

object AskPatternReportSettings {

  def apply(actorRef: ActorRef, actorClass: Option[Class[_]], actorTags: Set[String],
            allSettings: ActorGroups[AskPatternConfigSettings]): AskPatternReportSettings = {
    var messageType = false
    var sourceLocation = false

    // Settings of later actor groups override those of earlier ones
    allSettings.actorGroups.foreach { actorGroup ⇒
      val settings = actorGroup.settings
      // A group that leaves a flag unset (None) keeps the earlier value. For example, groups with
      // Some(true) then None give true, while Some(true) then Some(false) give false.
      messageType = settings.messageType getOrElse messageType
      sourceLocation = settings.sourceLocation getOrElse sourceLocation
    }

    val reportBy = allSettings.reportBy(actorRef.path.toStringWithoutAddress, actorClass, actorTags)
    // null when there is nothing to report
    if (reportBy.isEmpty && !sourceLocation) null
    else AskPatternReportSettings(reportBy, messageType, sourceLocation)
  }

}

object AskPatternConfigSettings {
  val Enabled: Option[Boolean] = Some(true)
  val Disabled: Option[Boolean] = Some(false)

  def extractFrom(actorGroupName: String, config: Config, configReport: ConfigReport) = {
    // An absent key yields None, so merging can fall back to earlier groups.
    def extractBoolean(key: String) = if (config.hasPath(key)) {
      val enabled = config.getBoolean(key)
      configReport.addSection(2, key, enabled)
      if (enabled) Enabled else Disabled
    } else None

    // The heading and group name are recorded before the flags, so each group's entries follow its
    // name in the report.
    configReport.addSection(0, "\nSetting Section:")
    configReport.addSection(2, "name", actorGroupName)
    AskPatternConfigSettings(
      extractBoolean("message-type"),
      extractBoolean("source-location")
    )
  }

}

final case class AskPatternConfigSettings(
    messageType: Option[Boolean],
    sourceLocation: Option[Boolean]
)

package cinnamon.akka

import cinnamon.config.ConfigReport
import com.calvotor.cinnamon.logging.LoggingProvider
import com.typesafe.config.{ Config, ConfigException, ConfigObject, ConfigValueType }

import cinnamon.compat.CollectionConverters._
import scala.util.control.NonFatal

/** How an actor's metrics are reported: one identity per ReportBy. */
sealed trait ReportBy
final case class ReportByClass(clazz: Class[_]) extends ReportBy
final case class ReportByInstance(path: String) extends ReportBy
final case class ReportByGroup(group: String) extends ReportBy
final case class ReportByTag(tag: String) extends ReportBy

/**
 * One configured selector with its extracted settings and its `report-by` values (already
 * validated, in the order written).
 */
final case class ActorGroup[T](selector: String, settings: T, reportBy: Seq[String]) {
  import ActorGroup._

  private[this] val (kind, pattern) =
    if (selector.startsWith("/")) (PathKind, selector)
    else if (selector.startsWith(TagPrefix)) (TagKind, selector.substring(TagPrefix.length))
    else (ClassKind, selector)

  val isWildcard: Boolean = pattern.endsWith("*")
  private[this] val prefix = if (isWildcard) pattern.dropRight(1) else pattern

  /** Wildcards sort before exact selectors, shorter prefixes before longer ones. */
  private[akka] def specificity: (Int, Int) = if (isWildcard) (0, prefix.length) else (1, 0)

  private[this] def matchesName(name: String): Boolean =
    if (isWildcard) name.startsWith(prefix) else name == pattern

  def matches(path: String, clazz: Option[Class[_]], tags: Set[String]): Boolean = kind match {
    case PathKind  => matchesName(path)
    case TagKind   => tags.exists(matchesName)
    case ClassKind => clazz.exists(c => matchesName(c.getName))
  }

  /** The actor tags this group reports by: the selector's tag, or for `tag:x*` the matching ones. */
  def reportTags(tags: Set[String]): Seq[String] =
    if (kind != TagKind) Nil
    else if (isWildcard) tags.filter(matchesName).toSeq.sorted
    else Seq(pattern)
}

object ActorGroup {
  final val TagPrefix = "tag:"
  private sealed trait Kind
  private case object PathKind extends Kind
  private case object TagKind extends Kind
  private case object ClassKind extends Kind
}

/** The groups matching one actor, least specific first, so that later groups win. */
final case class ActorGroups[T](actorGroups: Seq[ActorGroup[T]]) {

  def reportBy(pathWithoutAddress: String, clazz: Option[Class[_]], tags: Set[String]): Seq[ReportBy] =
    actorGroups.flatMap { group =>
      group.reportBy.flatMap {
        case "instance" => Seq(ReportByInstance(pathWithoutAddress))
        case "class"    => clazz.map(ReportByClass(_)).toSeq
        case "group"    => Seq(ReportByGroup(group.selector))
        case "tag"      => group.reportTags(tags).map(ReportByTag(_))
        case _          => Nil
      }
    }.distinct
}

/**
 * Actor selection from config: each key of the object at `path` is a selector (`/user/x`,
 * `tag:backend`, `com.example.Worker`, optionally ending in `*`), whose settings are extracted once.
 */
final class GenericActorConfiguration[T](groups: Seq[ActorGroup[T]]) {

  def getActorGroups(pathElements: Iterable[String], clazz: Option[Class[_]], tags: Set[String]): ActorGroups[T] = {
    val path = pathElements.mkString("/", "/", "")
    ActorGroups(groups.filter(_.matches(path, clazz, tags)))
  }
}

object GenericActorConfiguration {
  final val ReportByKey = "report-by"
  final val ReportByValues = Set("instance", "class", "group", "tag")

  /** None only when `path` is absent. Invalid selectors are skipped and added to the report. */
  def fromConfig[T](
    config:          Config,
    path:            String,
    defaultsPath:    String,
    loggingProvider: LoggingProvider,
    configReport:    ConfigReport,
    extract:         (String, Config, ConfigReport) => T): Option[GenericActorConfiguration[T]] =
    if (!config.hasPath(path)) None
    else {
      val log = loggingProvider.get(classOf[GenericActorConfiguration[_]])
      val defaults = if (defaultsPath != null && config.hasPath(defaultsPath)) Some(config.getConfig(defaultsPath)) else None
      val selectors = config.getObject(path)
      // Config objects do not keep key order, so the order written is recovered from the origins.
      val ordered = selectors.asScala.toSeq
        .sortBy { case (selector, value) => (value.origin.lineNumber, selector) }
        .map(_._1)

      val groups = ordered.flatMap { selector =>
        try {
          val own = selectors.get(selector) match {
            case obj: ConfigObject => obj.toConfig
            case other => throw new ConfigException.WrongType(other.origin, s"$path.\"$selector\"", "object", other.valueType.name)
          }
          val settings = defaults.fold(own)(own.withFallback(_))
          val extracted = extract(selector, settings, configReport)
          Some(ActorGroup(selector, extracted, readReportBy(selector, settings, configReport)))
        } catch {
          case NonFatal(e) =>
            configReport.addError(s"Invalid settings for actor selector [$selector] in [$path]: ${e.getMessage}")
            None
        }
      }
      log.debug(s"Actor selectors in [$path]: ${groups.map(_.selector).mkString(", ")}")
      // sortBy is stable: equally specific selectors keep the order written
      Some(new GenericActorConfiguration(groups.sortBy(_.specificity)))
    }

  private def readReportBy(selector: String, settings: Config, configReport: ConfigReport): Seq[String] =
    if (!settings.hasPath(ReportByKey)) Nil
    else {
      val raw =
        if (settings.getValue(ReportByKey).valueType == ConfigValueType.LIST) settings.getStringList(ReportByKey).asScala.toSeq
        else Seq(settings.getString(ReportByKey))
      val values = raw.map(_.trim.toLowerCase).distinct
      values.filterNot(ReportByValues).foreach { v =>
        configReport.addError(s"Unknown $ReportByKey value [$v] for actor selector [$selector]; expected one of instance, class, group, tag")
      }
      configReport.addSection(2, ReportByKey, values.mkString(", "))
      values.filter(ReportByValues)
    }
}

package cinnamon.config

import java.util.Optional
import java.util.concurrent.TimeUnit
import cinnamon.compat.CollectionConverters._
import cinnamon.datastructure.Pair
import com.calvotor.cinnamon.logging.Logger
import com.typesafe.config.Config
import scala.util.control.NonFatal

/**
 * A config section that descriptors and identities are read from.
 */
final class ExtendedConfig(config: Config) {
  def getConfig: Config = config
}

object Configuration {
  def getString(config: Config, path: String): String = config.getString(path)

  def getBoolean(config: Config, path: String): Boolean = config.getBoolean(path)

  /**
   * In milliseconds, e.g. "10s" gives 10000.
   */
  def getDuration(config: Config, path: String): Long = config.getDuration(path, TimeUnit.MILLISECONDS)

  def getConfig(config: Config, path: String): Config = config.getConfig(path)

  def getStringListDistinct(config: Config, path: String): Seq[String] =
    config.getStringList(path).asScala.distinct.toList

  def getExtendedRootConfig(config: Config, path: String): ExtendedConfig =
    new ExtendedConfig(config.getConfig(path))

  def getExtendedConfig(extendedConfig: ExtendedConfig, path: String): ExtendedConfig =
    new ExtendedConfig(extendedConfig.getConfig.getConfig(path))

  /**
   * Creates an instance of the class named at `prefix.section.key`, loaded with the class loader,
   * through the constructor that takes the (class, value) pairs argsForClass gives. Any failure is
   * logged as a warning and gives an empty result.
   */
  def createInstanceFromKey(
    kind:         String,
    config:       Config,
    prefix:       String,
    section:      String,
    key:          String,
    classLoader:  ClassLoader,
    logger:       Logger,
    argsForClass: java.util.function.Function[Class[_], java.util.List[Pair[Class[_], AnyRef]]]): Optional[AnyRef] = {
    val path = s"$prefix.$section.$key"
    try {
      val clazz = Class.forName(config.getString(path), true, classLoader)
      val args = argsForClass(clazz).asScala.toSeq
      val constructor = clazz.getConstructor(args.map(_.first): _*)
      Optional.of(constructor.newInstance(args.map(_.second): _*).asInstanceOf[AnyRef])
    } catch {
      case NonFatal(e) =>
        logger.warn(s"Cannot create $kind from [$path]: $e")
        Optional.empty()
    }
  }
}

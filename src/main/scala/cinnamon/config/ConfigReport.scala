package cinnamon.config

import com.calvotor.cinnamon.logging.Logger
import com.typesafe.config.Config
import scala.collection.mutable.ListBuffer

/**
 * Collects errors and the settings read while a configuration is validated, and reports them at
 * the end: errors one by one, the settings as one debug message.
 */
final class ConfigReport {
  private val errors = ListBuffer.empty[String]
  private val sections = new StringBuilder

  def addError(text: String): Unit = synchronized { errors += text }

  def addSection(indent: Int, text: String): Unit = synchronized {
    sections.append(" " * indent).append(text).append('\n')
  }

  def addSection(indent: Int, key: String, value: Any): Unit = addSection(indent, s"$key = $value")

  def reportValidationResult(name: String, config: Config, logger: Logger): Unit = synchronized {
    errors.foreach(logger.error)
    if (sections.nonEmpty) logger.debug(s"$name configuration:\n$sections")
  }
}

object ConfigReport {
  def apply(): ConfigReport = new ConfigReport
}

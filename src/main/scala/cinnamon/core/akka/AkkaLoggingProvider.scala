package cinnamon.core.akka

import akka.event.{ EventStream, Logging, LoggingAdapter }
import com.calvotor.cinnamon.logging.{ Logger, LoggingProvider }

/**
 * Loggers that publish on the actor system's event stream, so they show in the system's log.
 */
final class AkkaLoggingProvider(eventStream: EventStream) extends LoggingProvider {
  override def get(clazz: Class[_]): Logger = get(clazz.getName)

  override def get(name: String): Logger = new Logger {
    private val log: LoggingAdapter = Logging(eventStream, name)
    override def debug(message: String): Unit = log.debug(message)
    override def info(message: String): Unit = log.info(message)
    override def warn(message: String): Unit = log.warning(message)
    override def error(message: String): Unit = log.error(message)
  }
}

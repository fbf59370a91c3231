/*
 * Smoke test: it starts an actor system, checks that a created actor counts as local, shuts the
 * system down through WarningSuppressor, and checks IntUnaryOperatorHelper.decrementBy.
 * RecordingLogger is both provider and logger, queuing each line with its level prefix.
 */
package cinnamon

import java.util.concurrent.ConcurrentLinkedQueue
import _root_.akka.actor.{ ActorSystem, Props }
import cinnamon.akka.{ IntUnaryOperatorHelper, WarningSuppressor }
import cinnamon.akka.actor.ActorRefScope
import com.calvotor.cinnamon.logging.{ Logger, LoggingProvider }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters._

class CoreTest {

  @Test def warningSuppressorEndsSystemAndHelpersWork(): Unit = {
    val system = ActorSystem("core")
    assertTrue(ActorRefScope.isLocal(system.actorOf(Props.empty)))
    WarningSuppressor.shutdownSystemAndAwaitTermination(system)
    // isCompleted is checked without waiting, so the test relies on the shutdown call blocking
    // until termination.
    assertTrue(system.whenTerminated.isCompleted)
    assertEquals(7, IntUnaryOperatorHelper.decrementBy(3).applyAsInt(10))
  }
}

object CoreTest {
  final class RecordingLogger extends Logger with LoggingProvider {
    val lines = new ConcurrentLinkedQueue[String]
    def debug(message: String): Unit = lines.add(s"DEBUG $message")
    def info(message: String): Unit = lines.add(s"INFO $message")
    def warn(message: String): Unit = lines.add(s"WARN $message")
    def error(message: String): Unit = lines.add(s"ERROR $message")
    def get(clazz: Class[_]): Logger = this
    def get(name: String): Logger = this
    /**
     * For example, at("WARN") keeps lines starting with "WARN " and drops those five characters,
     * so "WARN careful" becomes "careful".
     */
    def at(level: String): Seq[String] = lines.asScala.toSeq.filter(_.startsWith(s"$level ")).map(_.drop(level.length + 1))
  }
}

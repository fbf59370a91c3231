/*
 * Tests configuration handling: the formatter that names per-message-type metrics, and the
 * problems logged for deprecated or inconsistent settings. Some tests run a full TestAgent and
 * search its log. Others call MessageClassFormatter or ActorConfiguration directly on a parsed
 * string layered over the loaded defaults, collecting output in a RecordingLogger.
 */
package cinnamon.akka

import akka.event.Logging
import cinnamon.CoreTest.RecordingLogger
import com.calvotor.cinnamon.akka.MessageClassFormatter
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters._

class ConfigTest {
  import ConfigTest._

  @Test def configuredSimpleNameFormatterNamesMessageMetrics(): Unit = {
    // The SimpleName formatter names the Ping metric segment by its simple name instead of its
    // full class name.
    val agent = new TestAgent(
      """cinnamon.akka.message-class-formatter.formatter-class = "com.calvotor.cinnamon.akka.MessageClassFormatter$SimpleName"
        |cinnamon.akka.actors { "/user/a" { report-by = instance, message-type = on } }""".stripMargin)
    try {
      import agent._
      val a = actorOf("a")
      // actorTold's result feeds actorReceived, and that result feeds actorCompleted, which is the
      // chain of hooks a processed message passes through.
      val received = instrumentation.actorReceived(a, Ping(), a, instrumentation.actorTold(a, Ping(), a))
      instrumentation.actorCompleted(a, Ping(), a, received)
      assertEquals(1L, meter(actorMetric("/user/a", "messages.Ping.processed-messages")))
    } finally agent.close()
  }

  @Test def formatterDefaultsToFqcnAndFallsBackWithWarning(): Unit = {
    val log = new RecordingLogger
    // Both an empty config and an unknown class end with the FQCN formatter, so Ping keeps its
    // binary name including the $. Only the unknown class logs the two warnings.
    for (config <- Seq("", "cinnamon.akka.message-class-formatter.formatter-class = no.such.Formatter")) {
      val formatter = MessageClassFormatter.messageClassFormatter(ConfigFactory.parseString(config).withFallback(ConfigFactory.load()), getClass.getClassLoader, log)
      assertEquals("cinnamon.akka.ConfigTest$Ping", formatter.formatToString(classOf[Ping]))
    }
    assertEquals(Seq(
      "Cannot create MessageClassFormatter from [cinnamon.akka.message-class-formatter.formatter-class]: java.lang.ClassNotFoundException: no.such.Formatter",
      "Cannot load the specified message class formatter for Akka. Using default `FQCN` formatter instead."), log.at("WARN"))
  }

  @Test def deprecatedSettingsAndOrphanReportersAreReportedAtStart(): Unit = {
    // trace.enabled is a deprecated setting, and console-reporter is configured while the backends
    // list is empty.
    val agent = new TestAgent("cinnamon { trace.enabled = on, backends = [], chmetrics.reporters = [console-reporter] }")
    try {
      import agent._
      assertFalse(awaitLogs("*** DEPRECATED IN VERSION 2.6: cinnamon.trace is replaced by cinnamon.stopwatch").isEmpty)
      assertFalse(awaitLogs("reporters [console-reporter] are configured but the CodaHaleMetrics backend is not enabled").isEmpty)
      // This maps each problem to its log level: the deprecation is logged as an error and the
      // orphan reporters as a warning.
      val levels = logs.asScala.collect {
        case e if e.message.toString.contains("DEPRECATED") => "deprecated" -> e.level
        case e if e.logSource == "CodaHaleMetrics"          => "reporters" -> e.level
      }
      assertEquals(Map("deprecated" -> Logging.ErrorLevel, "reporters" -> Logging.WarningLevel), levels.toMap)
    } finally agent.close()
  }

  @Test def configChecksStayQuietUnlessSomethingIsAmiss(): Unit = {
    def problems(config: String): Seq[String] = {
      val log = new RecordingLogger
      ActorConfiguration.fromConfig(ConfigFactory.parseString(config).withFallback(ConfigFactory.load()), log)
      log.at("ERROR") ++ log.at("WARN")
    }
    // None of these should log anything. The cases are the defaults, a deprecated setting with
    // deprecation notices off, reporters with the default backends, no backends and no reporters,
    // and null reporters.
    for (config <- Seq("", "cinnamon { trace = on, deprecation.show-deprecated-settings = off }",
        "cinnamon.chmetrics.reporters = [console-reporter]", "cinnamon.backends = []", "cinnamon { backends = [], chmetrics.reporters = null }"))
      assertEquals(Nil, problems(config), config)
  }
}

object ConfigTest {
  final case class Ping()
}

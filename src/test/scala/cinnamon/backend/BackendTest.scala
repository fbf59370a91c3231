/*
 * Checks two backend cases. A console reporter with an hourly period must print exactly one report
 * when the agent closes, captured by redirecting System.out. With an empty backends list, metrics,
 * events and a version-info metric must record no names and log nothing.
 */
package cinnamon.backend

import java.io.{ ByteArrayOutputStream, PrintStream }
import cinnamon.CoreTest.RecordingLogger
import cinnamon.akka.TestAgent
import cinnamon.info.VersionInfoMetric
import com.calvotor.cinnamon.meta.{ CinnamonMeta, Descriptor }
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class BackendTest {
  @Test def consoleReporterReportsOnceAtShutdown(): Unit = {
    // Flushes pending console output so that it does not end up in the captured stream.
    Console.out.flush()
    val original = System.out
    val captured = new ByteArrayOutputStream
    System.setOut(new PrintStream(captured, true))
    try {
      // The hourly frequency keeps any periodic report from running during the test, so the only
      // report is the one made at shutdown.
      val agent = new TestAgent("""cinnamon.chmetrics.reporters = [console-reporter], cinnamon.chmetrics.console-reporter.frequency = 1h
        |cinnamon.akka.actors { "/user/a" { report-by = instance } }""".stripMargin)
      try agent.actorOf("a") finally agent.close()
    } finally System.setOut(original)
    val report = captured.toString
    // The single selected actor shows up as a running-actors count of 1.
    assertTrue(report.contains("metrics.akka.systems.test.actors./user/a.running-actors\n             count = 1"), report)
    assertEquals(1, "-- Counters --".r.findAllMatchIn(report).size, "one final report")
  }

  @Test def withoutChmetricsBackendNothingIsRecorded(): Unit = {
    val log = new RecordingLogger
    // The reporter is listed, but backends is empty, so nothing should be created.
    val config = ConfigFactory.parseString("cinnamon { backends = [], chmetrics.reporters = [console-reporter] }").withFallback(ConfigFactory.load())
    val disabled = new CinnamonBackends(CinnamonMeta.fromConfig(config), config, log)
    val identity = disabled.cinnamonMeta.getApplicationIdentity
    def key(key: String) = new Descriptor.Builder().withKey(key).build()
    new VersionInfoMetric(disabled)
    disabled.metricsFor(identity).createCounter(key("counter")).increment()
    disabled.eventsFor(identity).createInfo(key("event")).fire(java.util.Map.of())
    disabled.shutdown()
    assertTrue(disabled.registry.getNames.isEmpty)
    // A disabled setup also writes nothing to the given logger.
    assertTrue(log.lines.isEmpty)
  }
}

package cinnamon.backend

import java.io.{ ByteArrayOutputStream, PrintStream }
import cinnamon.CoreTest.RecordingLogger
import cinnamon.akka.TestAgent
import cinnamon.info.VersionInfoMetric
import com.calvotor.cinnamon.meta.{ CinnamonMeta, Descriptor, Identity }
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters._

class BackendTest {
  private def backends(config: String, log: RecordingLogger = new RecordingLogger) = {
    val withDefaults = ConfigFactory.parseString(config).withFallback(ConfigFactory.load())
    new CinnamonBackends(CinnamonMeta.fromConfig(withDefaults), withDefaults, log)
  }
  private def key(key: String, tags: (String, String)*) = new Descriptor.Builder().withKey(key).withTags(tags.toMap.asJava).build()

  @Test def consoleReporterReportsAtShutdown(): Unit = {
    Console.out.flush()
    val original = System.out
    val captured = new ByteArrayOutputStream
    System.setOut(new PrintStream(captured, true))
    try {
      val agent = new TestAgent("""cinnamon.chmetrics.reporters = [console-reporter], cinnamon.chmetrics.console-reporter.frequency = 1h
        |cinnamon.akka.actors { "/user/a" { report-by = instance } }""".stripMargin)
      try agent.actorOf("a") finally agent.close()
    } finally System.setOut(original)
    val report = captured.toString
    assertTrue(report.contains("metrics.akka.systems.test.actors./user/a.running-actors\n             count = 1"), report)
  }

  @Test def withoutChmetricsBackendNothingIsRecorded(): Unit = {
    val log = new RecordingLogger
    val disabled = backends("cinnamon { backends = [], chmetrics.reporters = [console-reporter] }", log)
    val identity = disabled.cinnamonMeta.getApplicationIdentity
    new VersionInfoMetric(disabled)
    disabled.metricsFor(identity).createCounter(key("counter")).increment()
    disabled.eventsFor(identity).createInfo(key("event")).fire(java.util.Map.of())
    disabled.shutdown()
    assertTrue(disabled.registry.getNames.isEmpty)
    assertTrue(log.lines.isEmpty)
  }

  @Test def metricNamesFanOutAndDestroyRules(): Unit = {
    val enabled = backends("")
    val app = enabled.cinnamonMeta.getApplicationIdentity
    val hidden = Identity.createFor("dispatchers", "dispatcher").withName("d").withParent(app).setVisible(false).build()
    val instance = Identity.ofInstance("actors", "actor", classOf[String], "/user/a", hidden)
    val shared = Identity.ofClass("actors", "actor", classOf[String], hidden)
    assertEquals("metrics.actors./user/a.k.a=1.b=2", CinnamonBackends.metricName(instance, key("k", "b" -> "2", "a" -> "1")))

    val rate = enabled.metricsFor(java.util.List.of(instance, shared)).createRate(key("rate"))
    rate.mark(2)
    assertEquals(2L, enabled.registry.meter("metrics.actors./user/a.rate").getCount)
    assertEquals(2L, enabled.registry.meter("metrics.actors.java.lang.String.rate").getCount)
    rate.destroy()
    enabled.metricsFor(instance).createGaugeLong(key("gauge")).destroy()
    assertEquals(Set("metrics.actors.java.lang.String.rate"), enabled.registry.getNames.asScala.toSet)

    new VersionInfoMetric(enabled)
    assertTrue(VersionInfoMetric.version.matches("\\d+\\.\\d+.*"), VersionInfoMetric.version)
    assertEquals(1L, enabled.registry.getGauges.get(s"metrics.cinnamon-version.version=${VersionInfoMetric.version}").getValue)
  }
}

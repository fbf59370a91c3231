/*
 * Exercises the public custom metrics and events API on a TestAgent. It covers every instrument
 * kind and the full name it reports under, and the four scopes: system, application, actor, and an
 * arbitrary identity under the application. Events of each severity must appear as Akka log events
 * with source "CinnamonEvents" at the matching level. A system with no registered instrumentation,
 * or an actor that no selector matches, gets the empty implementations, and a warning is logged
 * for each kind.
 */
package com.calvotor.cinnamon.akka

import akka.actor.ActorSystem
import akka.event.Logging
import akka.testkit.{ TestKit, TestProbe }
import cinnamon.akka.{ EmptyCinnamonEvents, EmptyCinnamonMetrics, TestAgent }
import com.calvotor.cinnamon.meta.{ Descriptor, Identity }
import com.calvotor.cinnamon.metric.{ DoubleValueProvider, LongValueProvider }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters._

class CustomMetricsEventsTest {
  /**
   * Only /user/a is selected, so any other actor, such as "b", stays uninstrumented.
   */
  private val selected = """cinnamon.akka.actors { "/user/a" { report-by = instance } }"""
  private val sys = "metrics.akka.systems.test"
  private def widget(agent: TestAgent) =
    // An identity parented to the application identity, which reports under "metrics.widgets.w1".
    Identity.createFor("widgets", "widget").withName("w1").withParent(agent.instrumentation.akkaMeta.applicationIdentity).build()

  @Test def customMetricsOfEachKindInEachScope(): Unit = {
    val agent = new TestAgent(selected)
    try {
      import agent._
      val metrics = CinnamonMetrics(system)
      // Tags appear in the name sorted by key: "counter.a=1.b=2" even though b was given first.
      metrics.createCounter("counter", Map("b" -> "2", "a" -> "1")).increment(2)
      metrics.createGaugeLong("gauge-long").set(5)
      metrics.createGaugeDouble("gauge-double").set(1.5)
      metrics.createProvidingGaugeLong("providing-long", new LongValueProvider { def currentValue() = 7L })
      metrics.createProvidingGaugeDouble("providing-double", new DoubleValueProvider { def currentValue() = 2.5 })
      metrics.createRate("rate").mark(3)
      metrics.createRecorder("recorder").record(10)
      // time returns the block's result and records one sample in the timer's histogram.
      assertEquals("done", metrics.createTimer("timer").time("done"))
      assertEquals(2L, counter(s"$sys.counter.a=1.b=2"))
      // Gauge values are boxed, so Long and Double readings are compared as they are stored: 5L,
      // 1.5, 7L, 2.5.
      assertEquals(Seq(5L, 1.5, 7L, 2.5), Seq("gauge-long", "gauge-double", "providing-long", "providing-double").map(g => gauge(s"$sys.$g")))
      assertEquals(3L, meter(s"$sys.rate"))
      assertEquals(10L, histogram(s"$sys.recorder").getMax)
      assertEquals(1, histogram(s"$sys.timer").size)

      metrics.metricsForSystem().createCounter("system").increment()
      metrics.metricsForApplication().createCounter("application").increment()
      metrics.metricsFor(actorOf("a")).createCounter("actor").increment()
      metrics.metricsFor(widget(agent)).createCounter("identity").increment()
      // The system scope reports under the system prefix, the application scope under "metrics"
      // alone, the actor under its path, and the identity under its own category and name.
      assertEquals(Seq(1L, 1L, 1L, 1L),
        Seq(s"$sys.system", "metrics.application", actorMetric("/user/a", "actor"), "metrics.widgets.w1.identity").map(counter))
    } finally agent.close()
  }

  @Test def customEventsOfEachSeverityInEachScope(): Unit = {
    val agent = new TestAgent(selected)
    try {
      import agent._
      // Waits for any line containing the text, then takes the event whose message equals it
      // exactly and returns its source and level.
      def logged(line: String) = { awaitLogs(line); logs.asScala.find(_.message.toString == line).map(e => e.logSource -> e.level) }
      val events = CinnamonEvents(system)
      events.createInfoEvent("info").fire("k" -> "v")
      events.createWarningEvent("warning").fire()
      // The event line uses the descriptor's name "Custom Error", not its key.
      events.createErrorEvent(new Descriptor.Builder().withKey("err").withName("Custom Error").build()).fire(Map("n" -> "1"))
      // Event lines read "<name> [<scope>] {<fields>}", with empty braces when there are no
      // fields.
      assertEquals(Some("CinnamonEvents" -> Logging.InfoLevel), logged(s"info [$sys] {k=v}"))
      assertEquals(Some("CinnamonEvents" -> Logging.WarningLevel), logged(s"warning [$sys] {}"))
      assertEquals(Some("CinnamonEvents" -> Logging.ErrorLevel), logged(s"Custom Error [$sys] {n=1}"))

      Seq(events.eventsForSystem(), events.eventsForApplication(), events.eventsFor(actorOf("a")), events.eventsFor(widget(agent)))
        .foreach(_.createInfoEvent("scoped").fire())
      // Events use the same four scope prefixes as the metrics above.
      for (scope <- Seq(sys, "metrics", s"$sys.actors./user/a", "metrics.widgets.w1"))
        assertTrue(logged(s"scoped [$scope] {}").isDefined, scope)
    } finally agent.close()
  }

  @Test def uninstrumentedSystemOrActorGetsEmptyMetricsAndEventsWithWarning(): Unit = {
    // A system with nothing registered, which gets the empty implementations.
    val plain = ActorSystem("plain")
    try {
      val probe = TestProbe()(plain)
      plain.eventStream.subscribe(probe.ref, classOf[Logging.Warning])
      // Skips unrelated warnings until one matches, failing if none arrives within the probe's
      // default timeout.
      def warned(kind: String) = probe.fishForMessage() { case w: Logging.Warning => w.message.toString.contains(s"[plain]. Custom $kind will not") }
      assertSame(EmptyCinnamonMetrics, CinnamonMetrics(plain))
      warned("metrics")
      assertSame(EmptyCinnamonEvents, CinnamonEvents(plain))
      warned("events")
    } finally TestKit.shutdownActorSystem(plain)

    val agent = new TestAgent(selected)
    try {
      import agent._
      val b = actorOf("b")
      // Actor "b" matches no selector, so the actor-scoped lookups return the empty
      // implementations.
      assertSame(EmptyCinnamonMetrics, CinnamonMetrics(system).metricsFor(b))
      assertSame(EmptyCinnamonEvents, CinnamonEvents(system).eventsFor(b))
      for (kind <- Seq("metrics", "events"))
        // A separate warning is expected for metrics and for events.
        assertFalse(awaitLogs(s"Actor [akka://test/user/b] is not instrumented. Custom $kind will not be recorded.").isEmpty, kind)
    } finally agent.close()
  }
}

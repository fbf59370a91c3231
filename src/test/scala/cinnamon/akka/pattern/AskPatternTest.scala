/*
 * Checks the ask-pattern instrumentation by calling its hooks directly instead of performing real
 * asks. The tests then read the resulting meters and histograms and the logged events. The first
 * test uses per-instance, per-message-type reporting with source locations and a custom extractor.
 * The second uses an extractor class that cannot load and message types off. It checks what an
 * EMPTY_CONTEXT changes, and that selectors match by path or by the tags passed in.
 */
package cinnamon.akka.pattern

import akka.util.Timeout
import cinnamon.akka.TestAgent
import cinnamon.instrument.akka.ActorInstrumentation.EMPTY_CONTEXT
import com.calvotor.cinnamon.akka.pattern.MessageExtractor
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.concurrent.duration._

/**
 * Wraps a payload so the tests can show that metrics and events name the extracted payload, not
 * the wrapper.
 */
final case class Envelope(payload: Any)

class EnvelopeExtractor extends MessageExtractor {
  /**
   * Unwraps one level of Envelope and passes every other message through unchanged:
   * Envelope("question") becomes "question", whose class is java.lang.String.
   */
  override def extract(message: Any): AnyRef = message match {
    case Envelope(payload) => payload.asInstanceOf[AnyRef]
    case other             => other.asInstanceOf[AnyRef]
  }
}

class AskPatternTest {

  @Test def askHooksGiveAskMetricsAndEventsWithSourceLocation(): Unit = {
    val agent = new TestAgent(
      """cinnamon.akka.ask-pattern {
        |  actors { "/user/target" { report-by = instance, message-type = on, source-location = on } }
        |  message-extractor.extractor-class = "cinnamon.akka.pattern.EnvelopeExtractor"
        |}""".stripMargin, "asks")
    try {
      import agent._
      val target = actorOf("target")
      val timeout = Timeout(1.second)
      val message = Envelope("question")
      // For example, metric("asked-requests") is
      // "metrics.akka.systems.asks.actors./user/target.messages.java.lang.String.asked-requests".
      def metric(key: String) = actorMetric("/user/target", s"messages.java.lang.String.$key")

      // Two asks that complete in time should give two success response-time samples.
      Seq.fill(2)(askPattern.actorAsked(target, message, timeout)).foreach(askPattern.actorAskCompleted(target, message, timeout, false, _))
      // This ask times out and then completes late, so it counts as one expired request and one
      // late response time.
      val expired = askPattern.actorAsked(target, message, timeout)
      askPattern.actorAskTimedOut(target, message, timeout, expired)
      askPattern.actorAskCompleted(target, message, timeout, true, expired)
      val failed = askPattern.actorAsked(target, message, timeout)
      askPattern.actorAskFailed(target, message, timeout, false, failed, new IllegalStateException("boom"))

      // Four asks in all: two on time, one expired and one failed.
      assertEquals(4L, meter(metric("asked-requests")))
      assertEquals(2, histogram(metric("success-response-time")).size)
      assertEquals(1, histogram(metric("late-response-time")).size)
      assertEquals(1L, meter(metric("expired-requests")))
      // The timeout's label comes from the duration's text form, here "1 second".
      assertEquals(1L, meter(actorMetric("/user/target", "timeouts.1 second.expired-requests-by-timeout")))
      val expiredEvent = awaitLogs("Expired Request Event [metrics.akka.systems.asks.actors./user/target]").head
      // The event shows the extracted payload "question" and a source location pointing into this
      // file.
      assertTrue(expiredEvent.contains("message=question, timeout=1 second, source-location=AskPatternTest.scala:"), expiredEvent)
      val failedEvent = awaitLogs("Failed Request Event [metrics.akka.systems.asks.actors./user/target]").head
      assertTrue(failedEvent.contains("message=question, cause=java.lang.IllegalStateException: boom, source-location=AskPatternTest.scala:"), failedEvent)
    } finally agent.close()
  }

  @Test def askSettingsSelectActorsAndFallBack(): Unit = {
    val agent = new TestAgent(
      """cinnamon.akka.ask-pattern {
        |  actors { "/user/plain" { report-by = instance }, "tag:asker" { report-by = tag } }
        |  message-extractor.extractor-class = "cinnamon.akka.pattern.NoSuchExtractor"
        |}""".stripMargin, "plain-asks")
    try {
      import agent._
      // The missing extractor class is only logged; the instrumentation is still created and the
      // test goes on using it.
      assertTrue(awaitLogs("Cannot load the specified message extractor").nonEmpty)
      val plain = actorOf("plain")
      val other = actorOf("other")
      val timeout = Timeout(5.seconds)

      // An expiry without an asked context still counts toward expired requests, as the count of 2
      // below shows.
      askPattern.actorAskTimedOut(plain, "unasked", timeout, EMPTY_CONTEXT)
      askPattern.actorAskTimedOut(plain, "question", timeout, askPattern.actorAsked(plain, "question", timeout))
      // With message types off, "unasked" and "question" are counted under the single
      // "messages.all" set.
      assertEquals(2L, meter(actorMetric("/user/plain", "messages.all.expired-requests")), "without message-type all messages share one set")
      askPattern.actorAskCompleted(plain, "unasked", timeout, false, EMPTY_CONTEXT)
      // A completion with EMPTY_CONTEXT has no start time, so no response-time sample is recorded.
      assertEquals(0, histogram(actorMetric("/user/plain", "messages.all.success-response-time")).size, "no time without an asked context")
      val events = awaitLogs("Expired Request Event")
      assertEquals(1, events.size, "no event without an asked context")
      // Source locations are off for /user/plain, so the event ends right after the timeout.
      assertTrue(events.head.endsWith("message=question, timeout=5 seconds}"), "no source location when off")

      // No selector matches "/user/other", so actorAsked hands back EMPTY_CONTEXT and creates no
      // instruments.
      assertSame(EMPTY_CONTEXT, askPattern.actorAsked(other, "question", timeout))
      assertFalse(names.exists(_.contains("/user/other")), "an actor no selector matches gets no ask instruments")
      // The tag set is passed straight to createInstruments; a non-null result means the
      // "tag:asker" selector matched.
      val tagged = askPattern.askPatternMetadata.createInstruments(other, classOf[TestAgent.Receiver], Set("asker"), askPattern.askPatternMeta.systemIdentity)
      assertNotNull(tagged, "the tags the agent passes select the actor")
    } finally agent.close()
  }
}

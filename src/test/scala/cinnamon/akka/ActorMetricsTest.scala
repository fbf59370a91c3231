/*
 * Checks the actor metrics produced by ActorInstrumentation hooks, read back through TestAgent's
 * counter, meter and histogram lookups. A sampling period of 0 records every mailbox or stash size
 * change at once. A positive period exercises per-period sampling with capped backfill.
 */
package cinnamon.akka

import akka.actor.{ Actor, Props }
import cinnamon.instrument.akka.ActorInstrumentation.EMPTY_CONTEXT
import cinnamon.instrument.akka.InstrumentedActor
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ActorMetricsTest {
  import ActorMetricsTest._

  @Test def actorHooksGiveActorMetrics(): Unit = {
    val agent = new TestAgent("""cinnamon.akka.actors { "/user/*" { report-by = instance, metrics.mailbox-size.sampling-period = 0, metrics.stash-size.sampling-period = 0 } }""")
    try {
      import agent._
      val sender = actorOf("sender")
      val receiver = actorOf("receiver")
      assertEquals(1L, counter(actorMetric("/user/receiver", "running-actors")))

      val told = instrumentation.actorTold(receiver, "hello", sender)
      // Both tells count as sent by the sender, giving sent-messages 2; the dropped message is
      // never received, so mailbox-time gets one entry.
      val dropped = instrumentation.actorTold(receiver, "dropped", sender)
      instrumentation.actorMessageDropped(receiver, "dropped", sender, dropped)
      val received = instrumentation.actorReceived(receiver, "hello", sender, told)
      instrumentation.actorCompleted(receiver, "hello", sender, received)

      assertEquals(2L, meter(messageMetric("/user/sender", "sent-messages")))
      assertEquals(1L, meter(messageMetric("/user/receiver", "processed-messages")))
      assertEquals(1L, meter(actorMetric("/user/receiver", "dropped-messages")))
      assertEquals(1, histogram(actorMetric("/user/receiver", "mailbox-time")).size)
      assertEquals(1, histogram(messageMetric("/user/receiver", "processing-time")).size)
      // The two tells raise the mailbox to 2 before the receive lowers it, so the largest recorded
      // size is 2.
      assertEquals(2L, histogram(actorMetric("/user/receiver", "mailbox-size")).getMax)

      instrumentation.actorStashed(receiver, "a", sender, EMPTY_CONTEXT)
      instrumentation.actorStashed(receiver, "b", sender, EMPTY_CONTEXT)
      instrumentation.actorUnstashed(receiver, "a", EMPTY_CONTEXT, false)
      instrumentation.actorStashCleared(receiver, 1)
      // With every change recorded, the stash size goes 1 and 2, then 1 after the unstash and 0
      // after clearing one; sorted, that is 0, 1, 1, 2.
      assertArrayEquals(Array(0L, 1L, 1L, 2L), histogram(actorMetric("/user/receiver", "stash-size")).getValues.sorted)

      instrumentation.actorTold(receiver, "left", sender)
      // Stopping removes every metric named for the instance, even one updated by a tell just
      // before.
      instrumentation.actorStopped(receiver)
      assertFalse(names.exists(_.contains("/user/receiver")), "an instance's metrics go when it stops")
    } finally agent.close()
  }

  @Test def mailboxSizeIsSampledOncePerPeriodWithCappedBackfill(): Unit = {
    val agent = new TestAgent("""cinnamon.akka.actors {
      "/user/*" { report-by = instance, metrics.mailbox-size { sampling-period = 500ms, sampling-backfill = 2 } } }""")
    try {
      import agent._
      val receiver = actorOf("receiver")
      def sizes = histogram(actorMetric("/user/receiver", "mailbox-size")).getValues.toSeq
      val told = Seq("a", "b", "c").map(instrumentation.actorTold(receiver, _, null))
      assertEquals(Seq.empty, sizes, "nothing within a period")
      Thread.sleep(750)
      instrumentation.actorReceived(receiver, "a", null, told.head)
      assertEquals(Seq(3L), sizes, "the period's highest, when a later one begins")
      // The 1500ms gap spans about three 500ms periods, more than the backfill of 2 allows to be
      // filled.
      Thread.sleep(1500)
      instrumentation.actorTold(receiver, "d", null)
      assertEquals(Seq(2L, 2L, 3L, 3L), sizes, "the level the period began with, then the last level for at most 2 empty periods")
    } finally agent.close()
  }

  @Test def messagesSentWithPlainTellAreToldWhereTheyAreEnqueued(): Unit = {
    val agent = new TestAgent("""cinnamon.akka.actors { "/user/*" { report-by = instance, metrics.mailbox-size.sampling-period = 0 } }""")
    try {
      import agent._
      // Bouncer replies n - 1 to its sender until 0, so 6 bounces between a and b: a handles 6, 4,
      // 2 and 0, and b handles 5, 3 and 1.
      val Seq(a, b) = Seq("a", "b").map(actorOf(Props[Bouncer](), _))
      a.tell(6, b)
      def count(actor: String, key: String) = meter(messageMetric(s"/user/$actor", key))
      assertTrue(await(count("a", "processed-messages") == 4 && count("b", "processed-messages") == 3))
      // a sends 5, 3 and 1; b is credited with the first message 6, plus 4, 2 and 0.
      assertEquals(Seq(3L, 4L), Seq("a", "b").map(count(_, "sent-messages")), "b's replies and the first message, sent as b")
      for ((actor, received) <- Seq("a" -> 4, "b" -> 3)) {
        assertTrue(histogram(actorMetric(s"/user/$actor", "mailbox-size")).getMin >= 0, actor)
        // There is one mailbox time per received message, matching the processed counts of 4 and
        // 3.
        assertEquals(received, histogram(actorMetric(s"/user/$actor", "mailbox-time")).size, actor)
      }
    } finally agent.close()
  }
}

object ActorMetricsTest {
  class Bouncer extends Actor with InstrumentedActor {
    def receive = { case n: Int => if (n > 0) sender() ! (n - 1) }
  }
}

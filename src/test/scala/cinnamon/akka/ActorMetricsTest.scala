package cinnamon.akka

import cinnamon.instrument.akka.ActorInstrumentation.EMPTY_CONTEXT
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ActorMetricsTest {

  @Test def actorHooksGiveActorMetrics(): Unit = {
    val agent = new TestAgent("""cinnamon.akka.actors { "/user/*" { report-by = instance, metrics.mailbox-size.sampling-period = 0, metrics.stash-size.sampling-period = 0 } }""")
    try {
      import agent._
      val sender = actorOf("sender")
      val receiver = actorOf("receiver")
      assertEquals(1L, counter(actorMetric("/user/receiver", "running-actors")))

      val told = instrumentation.actorTold(receiver, "hello", sender)
      val dropped = instrumentation.actorTold(receiver, "dropped", sender)
      instrumentation.actorMessageDropped(receiver, "dropped", sender, dropped)
      val received = instrumentation.actorReceived(receiver, "hello", sender, told)
      instrumentation.actorCompleted(receiver, "hello", sender, received)

      assertEquals(2L, meter(messageMetric("/user/sender", "sent-messages")))
      assertEquals(1L, meter(messageMetric("/user/receiver", "processed-messages")))
      assertEquals(1L, meter(actorMetric("/user/receiver", "dropped-messages")))
      assertEquals(1, histogram(actorMetric("/user/receiver", "mailbox-time")).size)
      assertEquals(1, histogram(messageMetric("/user/receiver", "processing-time")).size)
      assertEquals(2L, histogram(actorMetric("/user/receiver", "mailbox-size")).getMax)

      instrumentation.actorStashed(receiver, "a", sender, EMPTY_CONTEXT)
      instrumentation.actorStashed(receiver, "b", sender, EMPTY_CONTEXT)
      instrumentation.actorUnstashed(receiver, "a", EMPTY_CONTEXT, false)
      instrumentation.actorStashCleared(receiver, 1)
      assertArrayEquals(Array(0L, 1L, 1L, 2L), histogram(actorMetric("/user/receiver", "stash-size")).getValues.sorted)

      instrumentation.actorTold(receiver, "left", sender)
      instrumentation.actorStopped(receiver)
      assertFalse(names.exists(_.contains("/user/receiver")), "an instance's metrics go when it stops")
    } finally agent.close()
  }
}

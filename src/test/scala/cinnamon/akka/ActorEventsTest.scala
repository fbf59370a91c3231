/*
 * Drives ActorInstrumentation hooks directly through a TestAgent and checks which events reach the
 * log, and at which level. Each message names the actor by its metrics path in brackets, so tests
 * match the event name plus that path. Thresholds, instance reporting and group reporting are each
 * set through the agent's configuration string.
 */
package cinnamon.akka

import akka.actor.PoisonPill
import akka.event.Logging
import cinnamon.instrument.akka.ActorInstrumentation.EMPTY_CONTEXT
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters._

class ActorEventsTest {
  private val receiverId = "[metrics.akka.systems.test.actors./user/receiver]"

  /**
   * Waits until some log contains the text, then returns the level of each matching log, so a
   * one-element result also shows the event fired only once.
   */
  private def levels(agent: TestAgent, text: String): Seq[Logging.LogLevel] = {
    agent.awaitLogs(text)
    agent.logs.asScala.filter(_.message.toString.contains(text)).map(_.level).toSeq
  }

  @Test def thresholdsFireLimitEventsAtAndAboveTheLimit(): Unit = {
    // The sender has an empty thresholds block, so no event should name it; the receiver's limits
    // are 2 messages, 2 stashed messages and 1ms.
    val agent = new TestAgent("""cinnamon.akka.actors {
      "/user/sender" { thresholds {} }
      "/user/receiver" { thresholds { mailbox-size = 2, stash-size = 2, mailbox-time = 1ms, processing-time = 1ms } } }""")
    try {
      import agent._
      val Seq(sender, receiver) = Seq("sender", "receiver").map(actorOf(_))
      for (_ <- 1 to 3) instrumentation.actorTold(sender, "m", null)
      val told = instrumentation.actorTold(receiver, "first", sender)
      instrumentation.actorTold(receiver, "second", sender)
      // The second tell brings the mailbox to 2 and the third to 3; both reach the limit of 2,
      // which gives the two Mailbox Size Limit logs.
      instrumentation.actorTold(receiver, "third", sender)
      // The 2ms sleeps push mailbox time and processing time past their 1ms limits.
      Thread.sleep(2)
      val received = instrumentation.actorReceived(receiver, "first", sender, told)
      Thread.sleep(2)
      instrumentation.actorCompleted(receiver, "first", sender, received)
      instrumentation.actorStashed(receiver, "a", sender, EMPTY_CONTEXT)
      instrumentation.actorStashed(receiver, "b", sender, EMPTY_CONTEXT)

      for (limit <- Seq("Stash Size Limit", "Mailbox Time Limit", "Processing Time Limit"))
        assertEquals(Seq(Logging.WarningLevel), levels(agent, s"$limit $receiverId"), limit)
      val mailboxSize = awaitLogs(s"Mailbox Size Limit $receiverId")
      assertEquals(2, mailboxSize.size)
      assertTrue(mailboxSize.last.contains("message=third, size=3, limit=2"), mailboxSize.last)
      assertFalse(logs.asScala.exists(_.message.toString.contains("/user/sender]")), "no event without a threshold")
    } finally agent.close()
  }

  @Test def actorEventsAreLogged(): Unit = {
    val agent = new TestAgent("""cinnamon.akka.actors { "/user/*" { report-by = instance } }""")
    try {
      import agent._
      val sender = actorOf("sender")
      // The handler calls the log hooks while the receiver handles a message, so these events are
      // attributed to the receiver.
      val receiver = actorOf("receiver", {
        case "warn"  => instrumentation.eventLogWarning(Logging.Warning("src", getClass, "careful"))
        case "error" => instrumentation.eventLogError(Logging.Error("src", getClass, "broken"))
      })
      val gone = actorOf("gone")
      gone ! PoisonPill
      // This call is made outside any actor's message, so it yields no event; only the receiver's
      // error counts toward the single Log Error.
      instrumentation.eventLogError(Logging.Error("src", getClass, "outside any actor"))
      receiver.tell("warn", sender)
      receiver.tell("error", sender)
      instrumentation.eventUnhandled(receiver, 42, sender)
      // The dead letter is logged under the sender's path, not under the stopped recipient's.
      instrumentation.eventDeadLetter(gone, "lost", sender)
      instrumentation.eventActorFailure(receiver, new IllegalStateException("boom"))

      for ((event, level) <- Seq("Log Warning" -> Logging.WarningLevel, "Log Error" -> Logging.ErrorLevel,
        "Unhandled Message" -> Logging.WarningLevel, "Actor Failure" -> Logging.ErrorLevel))
        assertEquals(Seq(level), levels(agent, s"$event $receiverId"), event)
      assertEquals(Seq(Logging.WarningLevel), levels(agent, "Dead Letter [metrics.akka.systems.test.actors./user/sender]"))
      assertEquals(1, awaitLogs("Log Error").size, "no event outside an actor's message")
      assertTrue(awaitLogs("Unhandled Message").head.contains("message=42, sender=Actor[akka://test/user/sender"))
      assertTrue(awaitLogs("Dead Letter").head.contains("recipient=Actor[akka://test/user/gone"))
      assertTrue(awaitLogs("Actor Failure").head.contains("IllegalStateException: boom"))
    } finally agent.close()
  }

  @Test def eventsOfAGroupFireAfterOneMemberStops(): Unit = {
    // Group reporting shares one identity across team-1 and team-2, with a mailbox limit of 1.
    val agent = new TestAgent("""cinnamon.akka.actors { "/user/team-*" { report-by = group, thresholds.mailbox-size = 1 } }""")
    try {
      import agent._
      val Seq(first, second) = Seq("team-1", "team-2").map(actorOf(_))
      first ! PoisonPill
      // running-actors dropping to 1 shows that the stop took effect before the hooks run, so the
      // group's events must survive one member stopping.
      assertTrue(await(counter(actorMetric("/user/team-*", "running-actors")) == 1))
      instrumentation.actorTold(second, "m", null)
      instrumentation.eventUnhandled(second, "m", null)
      for (event <- Seq("Mailbox Size Limit", "Unhandled Message"))
        assertEquals(1, awaitLogs(s"$event [metrics.akka.systems.test.actors./user/team-*]").size, event)
    } finally agent.close()
  }
}

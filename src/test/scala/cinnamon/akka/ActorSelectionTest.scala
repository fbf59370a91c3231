/*
 * Tests how actor selectors in the configuration decide which identity an actor reports under: its
 * path instance, its class, a wildcard group or a tag. Where several selectors match, the more
 * specific one wins. Each test builds a TestAgent from a configuration string, creates or
 * hand-instruments actors, and reads counters, meters and metric names back from that agent. The
 * agent is closed in a finally block.
 */
package cinnamon.akka

import akka.actor.{ Actor, PoisonPill, Props }
import akka.agentstandin.ActorRefInternals
import cinnamon.instrument.akka.{ AgentStandIn, InstrumentedActor }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ActorSelectionTest {
  import ActorSelectionTest._

  @Test def actorsAreReportedByInstanceClassGroupAndTag(): Unit = {
    // There is one selector per report-by mode. The class selector is keyed by Worker's full class
    // name, so w1 and w2 fold into one identity, and pool-a and pool-b both match the pool-*
    // group.
    val agent = new TestAgent(s"""cinnamon.akka.actors {
      "/user/single" { report-by = instance }
      "${classOf[Worker].getName}" { report-by = class }
      "/user/pool-*" { report-by = group }
      "tag:backend" { report-by = tag } }""")
    try {
      import agent._
      val actors = Seq(actorOf("single"), actorOf(Props[Worker](), "w1"), actorOf(Props[Worker](), "w2"),
        actorOf("pool-a"), actorOf("pool-b"), actorOf("plain"))
      // The tagged actor is made with system.actorOf, not actorOf, so its tag is set by hand
      // before the created and started hooks are called, letting the hooks see the tag.
      val tagged = system.actorOf(Props(new TestAgent.Receiver({ case _ => })), "tagged")
      AgentStandIn.setActorTags(tagged, Set("backend"))
      instrumentation.actorCreated(tagged, ActorRefInternals.dispatcher(tagged))
      instrumentation.actorStarted(tagged)
      (tagged +: actors).foreach(_.tell("hello", null))

      // Worker has two instances and pool-* two members, so each of those identities reaches 2.
      // Processing is asynchronous, so the meter is awaited.
      for ((name, count) <- Seq("/user/single" -> 1, classOf[Worker].getName -> 2, "/user/pool-*" -> 2, "backend" -> 1)) {
        assertEquals(count.toLong, counter(actorMetric(name, "running-actors")), name)
        assertTrue(await(meter(messageMetric(name, "processed-messages")) == count), name)
      }
      // Members of a class, group or tag leave no names of their own, and plain matches no
      // selector.
      assertFalse(names.exists(name => Seq("w1", "pool-a", "plain", "tagged").exists(name.contains)))
    } finally agent.close()
  }

  @Test def moreSpecificSelectorSettingsWin(): Unit = {
    val agent = new TestAgent("""cinnamon.akka.actors {
      "/user/special" { message-type = off }
      "/user/s*" { message-type = on }
      "/user/*" { report-by = instance, message-type = off } }""")
    try {
      import agent._
      for (name <- Seq("other", "simple", "special"); actor = actorOf(name)) instrumentation.actorTold(actor, "m", actor)
      assertEquals(1L, counter(actorMetric("/user/special", "running-actors")), "one instance identity, not one per selector")
      assertEquals(1L, meter(messageMetric("/user/special", "sent-messages")))
      assertEquals(1L, meter(actorMetric("/user/simple", "messages.java.lang.String.sent-messages")))
      // Splitting metrics.akka.systems.test.actors./user/simple... on dots puts the actor path at
      // index 5, so the set holds each actor that has per-type metrics.
      assertEquals(Set("/user/simple"), names.filter(_.contains(".messages.java")).map(_.split('.')(5)))
    } finally agent.close()
  }

  @Test def reportByListsFanOutSharedMetricsStayAndInvalidSelectorsAreReported(): Unit = {
    // A report-by list fans one actor out to several identities, and Group is taken as group. The
    // scalar /user/bad and the bogus entry are each logged as an error.
    val agent = new TestAgent("""cinnamon.akka.actors {
      "/user/x*" { report-by = [instance, Group] }
      "/user/bad" = 5
      "tag:web*" { report-by = [tag, bogus] } }""")
    try {
      import agent._
      val x1 = actorOf("x1")
      actorOf("x2")
      val web = system.actorOf(Props(new TestAgent.Receiver({ case _ => })), "web")
      AgentStandIn.setActorTags(web, Set("web-b", "db", "web-a"))
      instrumentation.actorCreated(web, ActorRefInternals.dispatcher(web))
      instrumentation.actorStarted(web)
      def running(name: String) = counter(actorMetric(name, "running-actors"))
      // x1 and x2 count 1 each as instances and 2 together as the group. The web* tag selector
      // matches web-a and web-b but not db, and each matching tag counts 1.
      assertEquals(Seq(1L, 1L, 2L, 1L, 1L), Seq("/user/x1", "/user/x2", "/user/x*", "web-a", "web-b").map(running))
      // Stopping x1 removes its instance metrics, while the group counter only drops from 2 to 1.
      x1 ! PoisonPill
      assertTrue(await(!names.exists(_.contains("/user/x1."))), "an instance's metrics go")
      assertEquals(1L, running("/user/x*"), "the group's stay")
      // Each configuration problem is logged exactly once.
      for (error <- Seq("Unknown report-by value [bogus] for actor selector [tag:web*]", "Invalid settings for actor selector [/user/bad]"))
        assertEquals(1, awaitLogs(error).size, error)
    } finally agent.close()
  }
}

object ActorSelectionTest {
  /**
   * The class selector matches this class by its full name.
   */
  class Worker extends Actor with InstrumentedActor {
    def receive = { case _ => }
  }
}

package cinnamon.akka

import akka.actor.{ Actor, Props }
import akka.agentstandin.ActorRefInternals
import cinnamon.config.ConfigReport
import cinnamon.instrument.akka.{ AgentStandIn, InstrumentedActor }
import com.calvotor.cinnamon.logging.{ Logger, LoggingProvider }
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.collection.mutable.ListBuffer

class ActorSelectionTest {
  import ActorSelectionTest._

  @Test def actorsAreReportedByInstanceClassGroupAndTag(): Unit = {
    val agent = new TestAgent(s"""cinnamon.akka.actors {
      "/user/single" { report-by = instance }
      "${classOf[Worker].getName}" { report-by = class }
      "/user/pool-*" { report-by = group }
      "tag:backend" { report-by = tag } }""")
    try {
      import agent._
      val actors = Seq(actorOf("single"), actorOf(Props[Worker](), "w1"), actorOf(Props[Worker](), "w2"),
        actorOf("pool-a"), actorOf("pool-b"), actorOf("plain"))
      val tagged = system.actorOf(Props(new TestAgent.Receiver({ case _ => })), "tagged")
      AgentStandIn.setActorTags(tagged, Set("backend"))
      instrumentation.actorCreated(tagged, ActorRefInternals.dispatcher(tagged))
      instrumentation.actorStarted(tagged)
      (tagged +: actors).foreach(AgentStandIn.tell(_, "hello", null))

      for ((name, count) <- Seq("/user/single" -> 1, classOf[Worker].getName -> 2, "/user/pool-*" -> 2, "backend" -> 1)) {
        assertEquals(count.toLong, counter(actorMetric(name, "running-actors")), name)
        assertTrue(await(meter(messageMetric(name, "processed-messages")) == count), name)
      }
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
      assertEquals(Set("/user/simple"), names.filter(_.contains(".messages.java")).map(_.split('.')(5)))
    } finally agent.close()
  }

  @Test def selectionRules(): Unit = {
    val errors = ListBuffer.empty[String]
    object logging extends LoggingProvider with Logger {
      def get(clazz: Class[_]): Logger = this
      def get(name: String): Logger = this
      def debug(message: String): Unit = ()
      def info(message: String): Unit = ()
      def warn(message: String): Unit = ()
      def error(message: String): Unit = errors += message
    }
    val config = ConfigFactory.parseString(s"""
      defaults { report-by = group }
      empty {}
      selectors {
        "/user/x*" { report-by = [instance, Instance, group] }
        "/user/xy" { report-by = instance }
        "/user/plain" {}
        "${classOf[Worker].getName}" { report-by = class }
        "tag:web*" { report-by = [tag, bogus] }
        "/user/bad" = 5 }""")
    val report = ConfigReport()
    def load(path: String) = GenericActorConfiguration.fromConfig[String](config, path, "defaults", logging, report, (s, _, _) => s)
    assertEquals(None, load("absent"))
    assertEquals(Seq.empty, load("empty").get.groups)
    val selection = load("selectors").get
    report.reportValidationResult("test", config, logging)
    assertEquals(2, errors.size)
    assertTrue(errors.exists(_.contains("Unknown report-by value [bogus]")) && errors.exists(_.contains("[/user/bad]")), errors.toString)

    def reportBy(path: String, clazz: Option[Class[_]] = None, tags: Set[String] = Set.empty) =
      selection.getActorGroups(path.split('/').filter(_.nonEmpty), clazz, tags).reportBy(path, clazz, tags)
    assertEquals(Seq(ReportByInstance("/user/xy"), ReportByGroup("/user/x*")), reportBy("/user/xy"))
    assertEquals(Seq(ReportByGroup("/user/plain")), reportBy("/user/plain"))
    assertEquals(Seq(ReportByClass(classOf[Worker])), reportBy("/user/w", Some(classOf[Worker])))
    assertEquals(Seq.empty, reportBy("/user/plainer", Some(classOf[TestAgent.Receiver])))
    assertEquals(Seq(ReportByTag("web-a"), ReportByTag("web-b")), reportBy("/user/t", tags = Set("web-b", "db", "web-a")))
  }
}

object ActorSelectionTest {
  class Worker extends Actor with InstrumentedActor {
    def receive = { case _ => }
  }
}

package cinnamon

import java.util.concurrent.ConcurrentLinkedQueue
import _root_.akka.actor.{ ActorSystem, Props }
import cinnamon.akka.{ IntUnaryOperatorHelper, WarningSuppressor }
import cinnamon.akka.actor.ActorRefScope
import cinnamon.config.{ ConfigReport, Configuration }
import cinnamon.datastructure.TrailingWildcardMap
import cinnamon.meta.LazyIdentity
import cinnamon.metric.{ MultiDimMetric, SampledRecorder }
import com.calvotor.cinnamon.logging.{ Logger, LoggingProvider }
import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric.Recorder
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

class CoreTest {
  import CoreTest._

  @Test def warningSuppressorEndsSystemAndHelpersWork(): Unit = {
    val system = ActorSystem("core")
    assertTrue(ActorRefScope.isLocal(system.actorOf(Props.empty)))
    WarningSuppressor.shutdownSystemAndAwaitTermination(system)
    assertTrue(system.whenTerminated.isCompleted)
    assertEquals(7, IntUnaryOperatorHelper.decrementBy(3).applyAsInt(10))
  }

  @Test def sampledRecorderRecordsHighestOfEachPeriodWithCappedBackfill(): Unit = {
    val recorded = ListBuffer.empty[Long]
    val recorder = new Recorder { def record(value: Long): Unit = recorded += value; def destroy(): Unit = () }
    Seq(1L, 3L, 2L).foreach(new SampledRecorder(recorder, 0, 0, 4).record(_, 0, 1))
    assertEquals(Seq(1L, 3L, 2L), recorded.toSeq)

    recorded.clear()
    val sampled = new SampledRecorder(recorder, 10, 0, 2)
    sampled.record(1, 1, 1)
    sampled.record(3, 5, 2)
    sampled.record(2, 8, -1)
    sampled.record(0, 65, -2)
    sampled.record(1, 71, 1)
    assertEquals(Seq(3L, 2L, 2L, 2L), recorded.toSeq, "highest, last level for at most 2 empty periods, level held at period start")
  }

  @Test def identityEqualityDestroyableInheritanceAndLazyName(): Unit = {
    def instance = Identity.ofInstance("actors", "actor", classOf[String], "/user/a", null)
    val shared = Identity.ofClass("actors", "actor", classOf[String], null)
    assertEquals(instance, instance)
    assertNotEquals(instance, shared)
    val unique = Identity.createFor("c", "k").withName("n").setUnique().build()
    assertEquals(unique, unique)
    assertNotEquals(unique, Identity.createFor("c", "k").withName("n").setUnique().build())

    assertTrue(Identity.createFor("m", "m").withParent(instance).build().isDestroyable)
    assertFalse(Identity.createFor("m", "m").withParent(shared).build().isDestroyable)

    var address = "local"
    val lazyIdentity = LazyIdentity.createFor("hosts", "address").withEntityNameSupplier(() => address).withName("static").build()
    address = "host:2552"
    assertEquals("host:2552", lazyIdentity.getEntityName)

    val wildcards = new TrailingWildcardMap(java.util.List.of("a.b", "x*"))
    assertTrue(wildcards.matches("a.b") && wildcards.matches("x") && wildcards.matches("xyz"))
    assertFalse(wildcards.matches("a.bc") || wildcards.matches("y"))
  }

  @Test def failedInstanceIsEmptyWithWarningAndReportLogsErrorsThenSections(): Unit = {
    val log = new RecordingLogger
    val config = ConfigFactory.parseString("p.s.k = no.such.Clazz")
    assertFalse(Configuration.createInstanceFromKey("thing", config, "p", "s", "k", getClass.getClassLoader, log, _ => java.util.List.of()).isPresent)
    assertEquals(Seq("WARN Cannot create thing from [p.s.k]: java.lang.ClassNotFoundException: no.such.Clazz"), log.lines.asScala.toSeq)

    log.lines.clear()
    val report = ConfigReport()
    report.addError("first")
    report.addError("second")
    report.addSection(0, "Section:")
    report.addSection(2, "name", "x")
    report.reportValidationResult("Test", config, log)
    assertEquals(Seq("ERROR first", "ERROR second", "DEBUG Test configuration:\nSection:\n  name = x\n"), log.lines.asScala.toSeq)
  }

  @Test def multiDimMetricCreatesOncePerKeyAndDestroysAll(): Unit = {
    val created, destroyed = ListBuffer.empty[String]
    val metric = new MultiDimMetric.Impl[String, Recorder] {
      def createMetric(key: String): Recorder = {
        created += key
        new Recorder { def record(value: Long): Unit = (); def destroy(): Unit = destroyed += key }
      }
    }
    assertSame(metric.get("a"), metric.get("a"))
    metric.get("b")
    metric.destroy()
    assertEquals(Seq("a", "b"), created.toSeq)
    assertEquals(Set("a", "b"), destroyed.toSet)
  }
}

object CoreTest {
  final class RecordingLogger extends Logger with LoggingProvider {
    val lines = new ConcurrentLinkedQueue[String]
    def debug(message: String): Unit = lines.add(s"DEBUG $message")
    def info(message: String): Unit = lines.add(s"INFO $message")
    def warn(message: String): Unit = lines.add(s"WARN $message")
    def error(message: String): Unit = lines.add(s"ERROR $message")
    def get(clazz: Class[_]): Logger = this
    def get(name: String): Logger = this
    def at(level: String): Seq[String] = lines.asScala.toSeq.filter(_.startsWith(s"$level ")).map(_.drop(level.length + 1))
  }
}

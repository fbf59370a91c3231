/*
 * Tests stopwatches, which are named timers started in one place and stopped in another, recording
 * elapsed time, a rate and optionally active time. Tests check that an active stopwatch crosses to
 * other threads with told messages, Scala and Java future callbacks, scheduled tasks, persisted
 * events and buffered elements. A threshold logs a time-limit event and can be changed over JMX,
 * and disabling stopwatches records nothing. Each propagation path follows one order: capture a
 * context at hand-off, resume it where the work runs, then restore the thread's previous state.
 */
package cinnamon.akka

import java.lang.management.ManagementFactory
import java.util.concurrent.{ CompletableFuture, TimeUnit }
import javax.management.{ Attribute, ObjectName }
import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation
import cinnamon.instrument.akka.scheduler.AkkaSchedulerInstrumentation
import com.calvotor.cinnamon.akka.Stopwatch
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.concurrent.duration._
import scala.concurrent.{ Await, ExecutionContextExecutor, Future, Promise }
import scala.util.Try

class StopwatchTest {

  /**
   * time gives the histogram of elapsed times. activeTime gives the histogram of time spent active
   * on a thread.
   */
  private def time(name: String) = s"metrics.stopwatches.$name.stopwatch-time"
  private def activeTime(name: String) = s"metrics.stopwatches.$name.stopwatch-active-time"

  @Test def stopwatchesWrapAndTravelFromActorToActor(): Unit = {
    val agent = new TestAgent("""cinnamon.stopwatch.active-time = on, cinnamon.akka.actors { "/user/second" { report-by = instance } }""", "stopwatches")
    try {
      import agent._
      val stopwatch = Stopwatch(system)
      assertEquals(42, stopwatch.wrap("wrapped", 42))
      assertEquals(1, histogram(time("wrapped")).size)
      assertEquals(1L, meter("metrics.stopwatches.wrapped.stopwatch-rate"))
      // Wrapped code runs on one thread throughout, so the elapsed and active maxima match.
      assertEquals(histogram(time("wrapped")).getMax, histogram(activeTime("wrapped")).getMax, "active throughout on one thread")

      // first starts travel and tells second, second tells third, and third stops travel. Only
      // second has metric settings of its own.
      val third = actorOf("third", { case "arrived" => stopwatch.stop("travel") })
      val second = actorOf("second", { case "passed" => third ! "arrived" })
      val first = actorOf("first", { case "go" => stopwatch.start("travel", second ! "passed") })
      first ! "go"
      assertTrue(await(names.contains(time("travel"))), "carried by told messages to instrumented and plain actors")
      assertEquals(1, histogram(time("travel")).size)
      assertEquals(1, histogram(activeTime("travel")).size)
    } finally agent.close()
  }

  @Test def configuredThresholdFiresTimeLimitEventAndFollowsItsMBean(): Unit = {
    val server = ManagementFactory.getPlatformMBeanServer
    // This MBean holds the slow threshold while the agent runs.
    val mbean = new ObjectName("cinnamon.stopwatch.thresholds-1.thresholds:type=slow")
    val agent = new TestAgent("cinnamon.stopwatch.thresholds { slow = 10ms }", "thresholds")
    try {
      import agent._
      val stopwatch = Stopwatch(system)
      assertEquals(10L, server.getAttribute(mbean, "ThresholdTimeMillis").asInstanceOf[Long])
      // A 15 ms sleep over the 10 ms limit fires an event. After the limit is raised to 60 s, a
      // second wrap does not. After it is lowered to 5 ms, a stop exactly 5 ms after the start
      // fires, so a time equal to the limit counts.
      stopwatch.wrap("slow", Thread.sleep(15))
      server.setAttribute(mbean, new Attribute("ThresholdTimeMillis", 60000L))
      stopwatch.wrap("slow", Thread.sleep(15))
      server.setAttribute(mbean, new Attribute("ThresholdTimeMillis", 5L))
      val t0 = System.nanoTime
      instrumentation.timekeeper.add("slow", t0)
      instrumentation.timekeeper.stop("slow", t0 + 5.millis.toNanos)

      // There are two events: the first ends with the 10 ms limit in nanoseconds, and the last
      // reports 5,000,000 as both current and threshold.
      assertTrue(await(awaitLogs("Stopwatch Time Limit [metrics.stopwatches.slow]").size == 2))
      val events = awaitLogs("Stopwatch Time Limit")
      assertTrue(events.head.endsWith("threshold-nanos=10000000}"), events.head)
      assertTrue(events.last.endsWith("{current-nanos=5000000, threshold-nanos=5000000}"), events.last)
      // All three stops record a time, whether or not they fired an event.
      assertEquals(3, histogram(time("slow")).size)
      assertFalse(names.contains(activeTime("slow")), "active time is off by default")
    } finally agent.close()
    // This is checked after close has run.
    assertFalse(server.isRegistered(mbean), "the threshold MBean goes at shutdown")
  }

  @Test def stopwatchesTravelThroughFuturesSchedulerPersistenceAndBuffers(): Unit = {
    val agent = new TestAgent(name = "propagation")
    try {
      import agent._
      implicit val ec: ExecutionContextExecutor = system.dispatcher
      val stopwatch = Stopwatch(system)
      val keeper = instrumentation.timekeeper
      // stopsAndRestores marks own active, resumes the captured context, and stops the named
      // stopwatch. It then restores the previous state and reports whether own is active again.
      def stopsAndRestores(name: String, resume: => AnyRef, restore: AnyRef => Unit): Boolean = {
        keeper.add("own")
        val previous = resume
        try stopwatch.stop(name) finally restore(previous)
        try keeper.isActive("own") finally keeper.remove("own")
      }
      // Runs a check on a dispatcher thread and waits up to 3 seconds for it.
      def onAnotherThread(body: => Boolean): Boolean = Await.result(Future(body), 3.seconds)

      val scala = StopwatchScalaFutureInstrumentation.create()
      val future = Future.unit
      // The context is taken by futureCallbackAdded while scala-future is active and joined with
      // the completing context. The map callback resumes it on its own thread.
      val scheduled = scala.futureCallbackScheduled(future, ec, stopwatch.start("scala-future", scala.futureCallbackAdded(future, ec)), scala.futureCompleting(future))
      assertTrue(Await.result(future.map(_ =>
        stopsAndRestores("scala-future", scala.futureCallbackStarted(future, ec, scheduled), scala.futureCallbackCompleted(future, ec, _))), 3.seconds))

      val java = StopwatchJavaFutureInstrumentation.create()
      val completable = new CompletableFuture[String]
      val javaScheduled = java.futureCallbackScheduled(completable, ec, stopwatch.start("java-future", java.futureCallbackAdded(completable, ec)), java.futureCompleting(completable))
      val callback = completable.thenApplyAsync(_ =>
        stopsAndRestores("java-future", java.futureCallbackStarted(completable, ec, javaScheduled), java.futureCallbackCompleted(completable, ec, _)), ec)
      completable.complete("done")
      assertTrue(callback.get(3, TimeUnit.SECONDS))

      val scheduler = StopwatchAkkaSchedulerInstrumentation.create(system)
      // The scheduled context is captured while the stopwatch starts. The task resumes it, and the
      // restore call passes null as the second argument.
      val once = stopwatch.start("scheduled", scheduler.scheduleOnceScheduled(1.milli))
      val ran = Promise[Boolean]()
      system.scheduler.scheduleOnce(1.milli)(ran.complete(Try(
        stopsAndRestores("scheduled", scheduler.scheduleOnceRunnableStarted(once), scheduler.scheduleOnceRunnableCompleted(_, null)))))
      assertTrue(Await.result(ran.future, 3.seconds))

      val actor = actorOf("persistent")
      val persistence = StopwatchAkkaPersistenceInstrumentation.create(system)
      // The context captured at persistEventCalled is resumed on another thread by
      // persistEventWritten.
      val event = stopwatch.start("persisted", persistence.persistEventCalled(actor, "event", null))
      assertTrue(onAnotherThread(
        stopsAndRestores("persisted", persistence.persistEventWritten(actor, "event", event), persistence.persistEventDone(actor, "event", _))))

      // Buffering follows the same pattern: append captures the context, and apply resumes it
      // elsewhere.
      val appended = stopwatch.start("buffered", instrumentation.bufferElementAppended("element", actor))
      assertTrue(onAnotherThread(
        stopsAndRestores("buffered", instrumentation.bufferElementApplied("element", actor, appended), instrumentation.bufferElementCompleted("element", actor, _))))

      // Each of the five paths recorded exactly one time.
      for (name <- Seq("scala-future", "java-future", "scheduled", "persisted", "buffered"))
        assertEquals(1, histogram(time(name)).size, name)
    } finally agent.close()
  }

  @Test def disabledStopwatchesRecordNothingAndRefuseTheirInstrumentations(): Unit = {
    val agent = new TestAgent("cinnamon.stopwatch.enabled = off", "disabled")
    try {
      import agent._
      // wrap still returns its value, but the log states that Stopwatches are disabled and no
      // stopwatch metric appears.
      assertEquals(42, Stopwatch(system).wrap("off", 42))
      assertTrue(awaitLogs("but Stopwatches are disabled").nonEmpty)
      assertFalse(names.exists(_.contains("stopwatches")))
      // Creating the scheduler and persistence instrumentations throws instead of returning one.
      assertThrows(classOf[AkkaSchedulerInstrumentation.DisabledException], () => StopwatchAkkaSchedulerInstrumentation.create(system))
      assertThrows(classOf[AkkaPersistenceInstrumentation.DisabledException], () => StopwatchAkkaPersistenceInstrumentation.create(system))
    } finally agent.close()
  }
}

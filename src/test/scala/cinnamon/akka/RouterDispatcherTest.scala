/*
 * Tests router and dispatcher hooks. Routers get routed-message meters and a processing time per
 * router. A dispatcher records queue and processing time around each task it runs. Executor gauges
 * exist only for dispatchers named in the basic-information list. Hooks are called directly on the
 * instrumentation, using real Akka dispatchers and executors reached through ActorRefInternals.
 */
package cinnamon.akka

import akka.actor.Props
import akka.agentstandin.ActorRefInternals
import akka.routing.RoundRobinPool
import cinnamon.instrument.akka.ActorInstrumentation.EMPTY_CONTEXT
import com.calvotor.akka.RecordingRunnable
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RouterDispatcherTest {
  /**
   * This routee ignores every message. It is shared by the pools and the pinned actors.
   */
  private val routee = Props(new TestAgent.Receiver({ case _ => }))

  @Test def routerHooksGiveRoutedMessagesAndRouterProcessingTime(): Unit = {
    val agent = new TestAgent("""cinnamon.akka.actors { "/user/*" {}, "/user/typed" { message-type = on }, "/user/off" { routers = off } }""")
    try {
      import agent._
      val Seq(router, typed, off) = Seq("router", "typed", "off").map(actorOf(RoundRobinPool(1).props(routee), _))
      // The context from routerActorReceived goes into routerActorCompleted, which is what lets a
      // processing time be recorded.
      instrumentation.routerActorCompleted(router, "job", instrumentation.routerActorReceived(router, "job", EMPTY_CONTEXT))
      val metric = "metrics.akka.systems.test.routers./user/router.messages.all"
      assertEquals(1L, meter(s"$metric.router-routed-messages"))
      assertEquals(1, histogram(s"$metric.router-processing-time").size)
      // Stopping the router removes all of its metrics.
      instrumentation.actorStopped(router)
      assertFalse(names.exists(_.contains("/user/router")))

      // With the empty context, the Integer message is still counted under its own type name, but
      // no time is recorded.
      instrumentation.routerActorCompleted(typed, 1, EMPTY_CONTEXT)
      val typedMetric = "metrics.akka.systems.test.routers./user/typed.messages.java.lang.Integer"
      assertEquals(1L, meter(s"$typedMetric.router-routed-messages"))
      assertEquals(0, histogram(s"$typedMetric.router-processing-time").size, "no time without a router context")
      // Neither a router with routers off nor a plain actor gets a router context or any router
      // metric.
      for (ref <- Seq(off, actorOf("actor"))) {
        assertSame(EMPTY_CONTEXT, instrumentation.routerActorReceived(ref, "a", EMPTY_CONTEXT))
        instrumentation.routerActorCompleted(ref, "a", EMPTY_CONTEXT)
      }
      assertFalse(names.exists(name => name.contains("/user/off") || name.contains("routers./user/actor")))
    } finally agent.close()
  }

  @Test def dispatcherExecuteRecordsQueueAndProcessingTime(): Unit = {
    val agent = new TestAgent()
    try {
      import agent._
      val metric = "metrics.akka.systems.test.dispatchers.akka.actor.default-dispatcher"
      // sizes reads the queue-size and processing counters, and the task body captures them while
      // it runs.
      def sizes = Seq("queue-size", "processing").map(key => counter(s"$metric.$key"))
      def times(key: String) = histogram(s"$metric.$key").size
      var seen = Seq.empty[Long]
      val executor = ActorRefInternals.executorService(dispatcher)
      // The wrapped task counts as queued (1, 0) until it runs. While running it sees (0, 1), and
      // afterwards both are 0, with one queue time and one processing time.
      val runnable = instrumentation.dispatcherExecute(dispatcher, executor, () => seen = sizes)
      assertTrue(runnable.isInstanceOf[RecordingRunnable])
      assertEquals(Seq(1L, 0L), sizes)
      runnable.run()
      assertEquals(Seq(0L, 1L), seen)
      assertEquals((Seq(0L, 0L), 1, 1), (sizes, times("queue-time"), times("processing-time")))
      // A throwing task still resets both counters and adds a processing time, and its exception
      // reaches the caller.
      val failing = instrumentation.dispatcherExecute(dispatcher, executor, () => throw new IllegalStateException)
      assertThrows(classOf[IllegalStateException], () => failing.run())
      assertEquals((Seq(0L, 0L), 2), (sizes, times("processing-time")))
    } finally agent.close()
  }

  @Test def executorGaugesReadTheExecutorOfEachSelectedDispatcher(): Unit = {
    // Dispatchers are selected by name with a glob, so both the default dispatcher and
    // pool-dispatcher match.
    val agent = new TestAgent("""cinnamon.akka.dispatchers.basic-information.names = ["akka.actor.default-dispatcher", "pool-*"]
      pool-dispatcher { executor = "thread-pool-executor", thread-pool-executor.fixed-pool-size = 2 }""")
    val pool = agent.system.dispatchers.lookup("pool-dispatcher")
    val executor = ActorRefInternals.executorService(pool)
    try {
      import agent._
      instrumentation.dispatcherCreated(pool)
      instrumentation.dispatcherStarted(pool, system, executor)
      val metric = "metrics.akka.systems.test.dispatchers.pool-dispatcher"
      // A thread pool executor creates threads only as tasks arrive, so the pool size is 0 until
      // two tasks make it 2.
      assertEquals(0L, gauge(s"$metric.pool-size"))
      for (_ <- 1 to 2) executor.execute(() => ())
      assertEquals(2L, gauge(s"$metric.pool-size"))
      // Only pool-size and active-thread-count are registered for this executor.
      assertEquals(Set("pool-size", "active-thread-count"), names.filter(_.startsWith(metric)).map(_.split('.').last))
      val runnable: Runnable = () => ()
      // The task comes back unwrapped, so no queue or processing time is recorded for it.
      assertSame(runnable, instrumentation.dispatcherExecute(pool, executor, runnable), "no time information")
      instrumentation.dispatcherStopped(pool)
      assertFalse(names.exists(_.startsWith(metric)))
      assertTrue(names.contains("metrics.akka.systems.test.dispatchers.akka.actor.default-dispatcher.pool-size"), "the other dispatcher's stay")
    } finally {
      executor.shutdown()
      agent.close()
    }
  }

  @Test def pinnedDispatchersShareGaugesUntilTheLastStops(): Unit = {
    // With dispatcher as the only dimension, each pinned actor's own dispatcher reports under the
    // single name pinned.
    val agent = new TestAgent("""cinnamon.akka { dimensions = [dispatcher], dispatchers.basic-information.names = [pinned] }
      pinned { type = PinnedDispatcher, executor = "thread-pool-executor" }""")
    try {
      import agent._
      val actors = Seq("p1", "p2").map(actorOf(routee.withDispatcher("pinned"), _))
      val Seq(d1, d2) = actors.map(ActorRefInternals.dispatcher)
      for (d <- Seq(d1, d2)) {
        instrumentation.dispatcherCreated(d)
        instrumentation.dispatcherStarted(d, system, ActorRefInternals.executorService(d))
      }
      def gauges = Seq("pool-size", "active-thread-count", "running-thread-count").map(k => gauge(s"metrics.akka.systems.test.dispatchers.pinned.$k"))
      // Two pinned dispatchers give a pool size and active thread count of 2. running-thread-count
      // goes to 1 while an actor is marked running, and back down once it is idle.
      assertEquals(Seq(2L, 2L, 0L), gauges)
      instrumentation.actorRunning(actors.head, d1)
      assertEquals(Seq(2L, 2L, 1L), gauges)
      instrumentation.actorIdle(actors.head, d1)
      // Stopping one dispatcher lowers the shared gauges to 1. They disappear only when the last
      // one stops.
      instrumentation.dispatcherStopped(d1)
      assertEquals(Seq(1L, 1L, 0L), gauges)
      instrumentation.dispatcherStopped(d2)
      assertFalse(names.exists(_.contains("dispatchers.pinned")))
    } finally agent.close()
  }
}

package cinnamon.akka

import akka.actor.Address
import cinnamon.instrument.akka.UniqueAddress
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters._

class ClusterTest {
  private def node(n: Int) = Address("akka", "sys", s"10.0.0.$n", 2550 + n)
  private def member(n: Int) = UniqueAddress(node(n), n.toLong)
  private val self = node(1)
  /**
   * This is the node metric prefix for self. node2 extends it for remote node 2, and orders
   * extends it for the orders shard region.
   */
  private val selfNode = "metrics.nodes.sys@10.0.0.1:2551"
  private val node2 = s"$selfNode.remote-nodes.sys@10.0.0.2:2552"
  private val orders = s"$selfNode.shard-regions.orders"

  private def withAgent(config: String)(test: TestAgent => Unit): Unit = {
    val agent = new TestAgent(config)
    try test(agent) finally agent.close()
  }

  /**
   * The short node-status-interval makes the periodic status event reach the logs within the wait.
   */
  @Test def clusterHooksGiveNodeMetricsAndEvents(): Unit = withAgent("cinnamon.akka.cluster { node-status = on, node-status-interval = 50ms }") { agent =>
    import agent._, instrumentation._
    remoteNodeQuarantined(self, node(2), 7L, "gone")
    // An infinite phi is recorded as 1048576.0 rather than infinity, while the threshold 8.0 is
    // kept as given.
    remotePhiAccrualValue(self, node(2), Double.PositiveInfinity, 8.0)
    assertEquals((1048576.0, 8.0), (gauge(s"$node2.phi-accrual-value"), gauge(s"$selfNode.phi-accrual-threshold-value")))
    clusterDomainEvent(self, node(2), "RoleLeaderChanged", null)

    // The initial state has three members Up with node 3 listed as unreachable, which gives 2
    // reachable and 1 unreachable.
    clusterCurrentState(system, self, Map(member(1) -> "Up", member(2) -> "Up", member(3) -> "Up").asJava, Set(node(3)).asJava, null)
    def reachable = (counter(s"$selfNode.reachable-nodes"), counter(s"$selfNode.unreachable-nodes"))
    def memberEvent(n: Int, event: String) = clusterMemberEvent(self, member(n), event, 1L, "Up", "Joining")
    assertEquals((2L, 1L), reachable)
    // Node 2 is already reachable, so MemberUp leaves the counts alone. Node 3 becoming reachable
    // moves one count across, giving (3, 0).
    memberEvent(2, "MemberUp")
    memberEvent(3, "ReachableMember")
    assertEquals((3L, 0L), reachable, "a member already known as reachable is not counted again")
    // Node 4 joining and coming up adds a reachable node. Node 2 then turning unreachable gives
    // (3, 1).
    memberEvent(4, "MemberJoined")
    memberEvent(4, "MemberUp")
    memberEvent(2, "UnreachableMember")
    assertEquals((3L, 1L), reachable)
    // Removing the unreachable node 2 lowers the unreachable count and deletes all metrics named
    // after it.
    memberEvent(2, "MemberRemoved")
    assertEquals((3L, 0L), reachable)
    assertEquals(Set.empty, names.filter(_.contains("10.0.0.2")), "a removed member leaves no metrics")

    // These hooks only log events. Each expected line must appear exactly once, with N/A where the
    // role or leader was null.
    splitBrainResolverDecision(self, "DownUnreachable", Set(node(1)).asJava, Set(node(3)).asJava)
    clusterSingletonEvent(self, "SingletonStarted", "com.example.Single", "single")
    clusterNodeUnableToJoin(self, Set(node(5)).asJava, 3)
    for (expected <- Seq(s"Node Quarantined Event [$node2] {uid=7, reason=gone}", s"Cluster Domain Event [$node2] {event=RoleLeaderChanged, role=N/A}",
      "unreachable-nodes=[akka://sys@10.0.0.3:2553], leader=N/A}", s"Cluster Member Event [$node2] {event=MemberUp, version=1, member-uid=2",
      s"Cluster Member Event [$node2] {event=MemberRemoved",
      s"Split Brain Resolver Event [$selfNode] {decision=DownUnreachable", s"Cluster Singleton Event [$selfNode] {event=SingletonStarted",
      s"Node Unable To Join Event [$selfNode] {seed-nodes=[akka://sys@10.0.0.5:2555], attempt=3}"))
      assertEquals(1, awaitLogs(expected).size, expected)
    // The periodic status line names node 4 as a member, no longer mentions removed node 2, and
    // lists no unreachable nodes.
    assertTrue(await(logs.asScala.map(_.message.toString).exists(line => line.startsWith(s"Cluster Node Status [$selfNode] {event=NodeStatus") &&
      line.contains("member-address=sys@10.0.0.4:2554") && !line.contains("10.0.0.2") && line.endsWith("unreachable-nodes=[]}"))))
  }

  @Test def switchesTurnClusterEventsAndNodeMetricsOff(): Unit =
    // Every event switch and node-metrics are off while node status stays on, so the hooks below
    // may leave neither event lines nor remote-node metrics.
    withAgent("""cinnamon.akka.remote.failure-detector-metrics = off, cinnamon.akka.cluster { domain-events = off, member-events = off,
      singleton-events = off, split-brain-resolver-events = off, node-metrics = off, node-status = on, node-status-interval = 50ms }""") { agent =>
      import agent._, instrumentation._
      val none = Set.empty[Address].asJava
      remoteNodeQuarantined(self, node(2), 1L, "gone")
      remotePhiAccrualValue(self, node(2), 1.0, 8.0)
      clusterDomainEvent(self, node(2), "LeaderChanged", null)
      clusterCurrentState(system, self, Map(member(1) -> "Up", member(2) -> "Up").asJava, none, self)
      clusterMemberEvent(self, member(2), "UnreachableMember", 1L, "Up", "Up")
      splitBrainResolverDecision(self, "DownAll", none, none)
      clusterSingletonEvent(self, "SingletonStarted", "com.example.Single", "single")
      clusterNodeUnableToJoin(self, Set(node(5)).asJava, 3)
      // The sentinel line proves the log has caught up before the absence of events is asserted.
      system.log.info("sentinel")
      // Node status still follows reachability from the current state and the member event, so
      // node 2 shows as unreachable even with node-metrics off.
      assertFalse(awaitLogs("sentinel").isEmpty || awaitLogs("unreachable-nodes=[sys@10.0.0.2:2552]}").isEmpty, "node status keeps reachability")
      assertEquals(Seq.empty, logs.asScala.map(_.message.toString).filter(_.contains("Event [")).toSeq)
      assertEquals((Set.empty, 0L), (names.filter(_.contains("remote-nodes")), counter(s"$selfNode.reachable-nodes")))
    }

  @Test def shardingHooksGiveRegionShardAndEntityMetrics(): Unit = withAgent("") { agent =>
    import agent._, instrumentation._
    val (region, proxy, shard) = (actorOf("region"), actorOf("proxy"), actorOf("shard"))
    def regions = gauge(s"$selfNode.shard-region-count-value")
    // A region and a proxy both count toward the region gauge, giving 2.
    shardRegionStarted(self, region, "orders", false)
    shardRegionStarted(self, proxy, "users", true)
    assertEquals(2L, regions)
    shardRegionMessageDelivered(self, region, "orders")
    shardRegionMessageDelivered(self, region, "orders")
    assertEquals(2L, meter(s"$orders.shard-region-messages-delivered"))
    // Retrieving shard 1 and reporting entities for shard 2 makes two shards. Shard 2's entity
    // gauge holds the reported 5.
    shardRetrieved(self, "orders", shard, "1")
    shardEntityUpdates(self, shard, "orders", "2", 5L)
    assertEquals((2L, 5L), (gauge(s"$orders.shard-count-value"), gauge(s"$orders.shards.2.shard-entity-count-value")))
    // Stopping shard 1 lowers the shard count to 1.
    shardStopped(self, "orders", "1")
    assertEquals(1L, gauge(s"$orders.shard-count-value"))

    // Stopping both regions brings the count to 0 and removes everything under the orders prefix.
    // Each start and stop logs one event, with a Proxy prefix for the proxy.
    shardRegionStopped(self, region, "orders", false)
    shardRegionStopped(self, proxy, "users", true)
    assertEquals(0L, regions)
    assertEquals(Set.empty, names.filter(_.startsWith(orders)), "a stopped region's metrics go")
    for ((kind, actor, typeName) <- Seq(("", region, "orders"), ("Proxy ", proxy, "users")); event <- Seq("STARTED", "STOPPED"))
      assertEquals(1, awaitLogs(s"Region ${kind}Event [$selfNode] {shard-region-actor=$actor, event=$event, type-name=$typeName}").size)
  }

  @Test def shardCountsIgnoreRepeatsUnknownsAndMissingActors(): Unit = {
    withAgent("") { agent =>
      import agent._, instrumentation._
      val (region, shard) = (actorOf("region"), actorOf("shard"))
      // This delivery comes before the region starts, so it is not counted.
      shardRegionMessageDelivered(self, region, "orders")
      shardRegionStarted(self, region, "orders", false)
      shardRetrieved(self, "orders", shard, "1")
      // Shard 1 retrieved twice counts once, a null actor for shard 2 is ignored, and stopping
      // unknown shard 3 changes nothing, which leaves 1.
      shardRetrieved(self, "orders", shard, "1")
      shardRetrieved(self, "orders", null, "2")
      shardStopped(self, "orders", "3")
      assertEquals(1L, gauge(s"$orders.shard-count-value"))
      assertEquals(0L, meter(s"$orders.shard-region-messages-delivered"), "nothing is counted for a region not started")
      shardRegionStopped(self, region, "orders", false)
      // A second stop of the same region does not take the count below 0.
      shardRegionStopped(self, region, "orders", false)
      assertEquals(0L, gauge(s"$selfNode.shard-region-count-value"))
      // A restarted region begins its shard count from 0, not from its earlier 1.
      shardRegionStarted(self, region, "orders", false)
      assertEquals(0L, gauge(s"$orders.shard-count-value"), "a restarted region counts its shards anew")
    }
    // With shard-region-info off, starting a region creates no node metrics at all.
    withAgent("cinnamon.akka.cluster.shard-region-info = off") { agent =>
      agent.instrumentation.shardRegionStarted(self, agent.actorOf("region"), "orders", false)
      assertEquals(Set.empty, agent.names.filter(_.startsWith("metrics.nodes")))
    }
  }
}

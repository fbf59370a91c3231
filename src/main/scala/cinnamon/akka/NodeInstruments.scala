/*
 * Keeps the telemetry for an Akka node. SelfNodeInstruments owns the self node's metrics and
 * events, and it lazily builds RemoteNodeInstruments and connection instruments per address and
 * ShardRegionInstruments per type name; each region in turn builds ShardInstruments per shard id.
 * Every child is created on its first lookup and cached in a concurrent TrieMap, so later calls
 * with the same key share one set of instruments. Stop and decrement calls destroy a child and
 * drop it, so a later lookup starts a fresh one. A null leader, role, reason or previous status
 * and a non-positive uid are reported in events as "N/A".
 */
package cinnamon.akka

import java.util.{ Map => JMap, Set => JSet }

import akka.actor.{ ActorRef, Address }
import cinnamon.backend.CinnamonBackends
import cinnamon.instrument.akka.UniqueAddress
import cinnamon.akka.ConnectionInstruments.{ ConnectionWithFailureInstruments, ConnectionWithoutFailureInstruments }
import com.calvotor.cinnamon.event.EventFactory
import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric.MetricFactory

import scala.collection.concurrent.TrieMap

/**
 * Instruments that are attached to the Akka self node.
 */
final class SelfNodeInstruments(akkaMeta: AkkaMeta, selfNodeIdentity: Identity, backends: CinnamonBackends) {
  import SelfNodeInstruments._
  import akkaMeta._

  /**
   * Entries are added by getOrUpdateRemoteInstruments. They are destroyed and removed when either
   * the reachable or the unreachable counter is decremented for that address.
   */
  private val remoteInstruments: TrieMap[Address, RemoteNodeInstruments] = TrieMap.empty

  /**
   * All self-node metrics and events come from these two factories, bound to selfNodeIdentity.
   * Child instruments get their own factories, for their own identities, from backends.
   */
  private val metricFactory: MetricFactory = backends.metricsFor(selfNodeIdentity)
  private val eventFactory: EventFactory = backends.eventsFor(selfNodeIdentity)

  private val phiAccrualThresholdValue = metricFactory.createGaugeDouble(NodeDescriptor.PhiAccrualThresholdValue)
  private val splitBrainResolverEvent = eventFactory.createError(NodeDescriptor.SplitBrainResolverEvent)
  private val clusterSingletonEvent = eventFactory.createInfo(NodeDescriptor.ClusterSingletonEvent)
  private val shardRegionEvent = eventFactory.createWarning(NodeDescriptor.ShardRegionEvent)
  private val shardRegionProxyEvent = eventFactory.createWarning(NodeDescriptor.ShardRegionProxyEvent)
  /**
   * Keyed by shard type name; shardRegionCountValue follows this map's size. Both
   * shardRegionStopped and shardRegionProxyStopped remove from it by type name.
   */
  private val shardRegionInstruments: TrieMap[String, ShardRegionInstruments] = TrieMap.empty
  /**
   * Sender and receiver instruments live in separate maps, so one address has at most one entry in
   * each. Senders use the variant without failure tracking and receivers the variant with it.
   */
  private val senderConnectionInstruments: TrieMap[Address, ConnectionInstruments] = TrieMap.empty
  private val receiverConnectionInstruments: TrieMap[Address, ConnectionInstruments] = TrieMap.empty
  private val clusterCurrentEvent = eventFactory.createInfo(NodeDescriptor.ClusterCurrentEvent)
  private val clusterNodeStatus = eventFactory.createInfo(NodeDescriptor.ClusterNodeStatus)
  private val nodeUnableToJoinEvent = eventFactory.createWarning(NodeDescriptor.NodeUnableToJoinEvent)
  private val reachableNodes = metricFactory.createCounter(NodeDescriptor.ReachableNodes)
  private val unreachableNodes = metricFactory.createCounter(NodeDescriptor.UnreachableNodes)
  private val shardRegionCountValue = metricFactory.createGaugeLong(NodeDescriptor.ShardRegionCountValue)

  /**
   * On the first lookup for an address, builds the remote identity from that address and the self
   * identity, then creates factories for it. Later lookups return the cached instance.
   */
  def getOrUpdateRemoteInstruments(remoteAddress: Address): RemoteNodeInstruments =
    remoteInstruments.getOrElseUpdate(remoteAddress, {
      val remoteNodeIdentity = RemoteNodeIdentity(remoteAddress, selfNodeIdentity)
      RemoteNodeInstruments(akkaMeta, backends.metricsFor(remoteNodeIdentity), backends.eventsFor(remoteNodeIdentity), remoteNodeIdentity)
    })

  /**
   * The lookup uses only typeName. selfAddress, actorRef and actorClass feed the identity only
   * when no entry exists yet, so a later call with another actor for the same type name gets the
   * first instruments.
   */
  def getOrUpdateShardRegionInstruments(selfAddress: Address, actorRef: ActorRef, actorClass: Class[_], typeName: String): ShardRegionInstruments =
    shardRegionInstruments.getOrElse(typeName, {
      // The increment runs only for the caller whose instruments are inserted, also when two
      // first calls race. The gauge then tracks the map's size, e.g. two calls with "orders" and
      // one with "users" give 2.
      val shardRegionIdentity = ShardRegionIdentity(selfAddress, actorRef.path, actorClass, typeName, selfNodeIdentity)
      val created = ShardRegionInstruments(akkaMeta, backends, shardRegionIdentity)
      shardRegionInstruments.putIfAbsent(typeName, created).getOrElse { shardRegionCountValue.increment(); created }
    })

  /**
   * Returns null rather than an Option when no region with that type name is registered, so
   * callers must check before use.
   */
  def getShardRegionInstruments(typeName: String): ShardRegionInstruments =
    shardRegionInstruments.get(typeName).orNull

  def getOrUpdateSenderConnectionInstruments(remoteAddress: Address): ConnectionInstruments =
    senderConnectionInstruments.getOrElseUpdate(remoteAddress, {
      val remoteNodeIdentity = RemoteNodeIdentity(remoteAddress, selfNodeIdentity)
      new ConnectionWithoutFailureInstruments(backends, remoteNodeIdentity, ActorDescriptor.RemoteSentMessages)
    })

  def getOrUpdateReceiverConnectionInstruments(remoteAddress: Address): ConnectionInstruments =
    receiverConnectionInstruments.getOrElseUpdate(remoteAddress, {
      val remoteNodeIdentity = RemoteNodeIdentity(remoteAddress, selfNodeIdentity)
      new ConnectionWithFailureInstruments(backends, akkaMeta, remoteNodeIdentity, ActorDescriptor.RemoteReceivedMessages)
    })

  /**
   * The gauge is overwritten with each value, not accumulated.
   */
  def setPhiAccrualThresholdValue(value: Double): Unit =
    phiAccrualThresholdValue.set(value)

  /**
   * Fires one error-level event per decision, with the decision and both address sets attached
   * under their labels.
   */
  def splitBrainResolverEvent(selfAddress: Address, decision: String, nodes: JSet[Address], unreachableNodes: JSet[Address]): Unit = {
    splitBrainResolverEvent.fire(EventData(
      DecisionLabel -> decision,
      NodesLabel -> nodes,
      UnreachableNodesLabel -> unreachableNodes))
  }

  def clusterSingletonEvent(selfAddress: Address, event: String, singletonActorClass: String, singletonActorName: String): Unit =
    clusterSingletonEvent.fire(EventData(
      EventLabel -> event,
      ClassLabel -> singletonActorClass,
      ActorLabel -> singletonActorName))

  /**
   * Only fires the warning-level STARTED event. The region's instruments are created separately,
   * through getOrUpdateShardRegionInstruments.
   */
  def shardRegionStarted(actorRef: ActorRef, selfAddress: Address, typeName: String): Unit =
    shardRegionEvent.fire(EventData(
      ShardRegionActorLabel -> actorRef,
      EventLabel -> ShardRegionStartedEvent,
      TypeNameLabel -> typeName))

  /**
   * Fires STOPPED first. If the type name is registered, it then lowers the region count, destroys
   * the region's instruments together with every shard's, and removes the entry so a restart
   * builds fresh ones. Stopping an unknown type name only fires the event.
   */
  def shardRegionStopped(actorRef: ActorRef, selfAddress: Address, typeName: String): Unit = {
    shardRegionEvent.fire(EventData(
      ShardRegionActorLabel -> actorRef,
      EventLabel -> ShardRegionStoppedEvent,
      TypeNameLabel -> typeName))

    if (shardRegionInstruments.contains(typeName)) {
      shardRegionCountValue.decrement()

      shardRegionInstruments(typeName).destroy()
      shardRegionInstruments -= typeName
    }
  }

  /**
   * Uses the same STARTED value as the region event but fires through the separate proxy event
   * instrument, which is what tells the two apart.
   */
  def shardRegionProxyStarted(actorRef: ActorRef, selfAddress: Address, typeName: String): Unit =
    shardRegionProxyEvent.fire(EventData(
      ShardRegionActorLabel -> actorRef,
      EventLabel -> ShardRegionStartedEvent,
      TypeNameLabel -> typeName))

  /**
   * Removes typeName from the same map the regions use. A proxy stop carrying a region's type name
   * therefore ends that region's instruments and lowers the count.
   */
  def shardRegionProxyStopped(actorRef: ActorRef, selfAddress: Address, typeName: String): Unit = {
    shardRegionProxyEvent.fire(EventData(
      ShardRegionActorLabel -> actorRef,
      EventLabel -> ShardRegionStoppedEvent,
      TypeNameLabel -> typeName))

    if (shardRegionInstruments.contains(typeName)) {
      shardRegionCountValue.decrement()

      shardRegionInstruments(typeName).destroy()
      shardRegionInstruments -= typeName
    }
  }

  def clusterCurrentEvent(members: JSet[Address], unreachable: JSet[Address], leader: Address): Unit = {
    // leaderValue widens to Any so that it can hold either the Address or the literal "N/A"
    // string.
    val leaderValue = if (leader ne null) leader else "N/A"
    clusterCurrentEvent.fire(EventData(
      MembersLabel -> members,
      UnreachableNodesLabel -> unreachable,
      LeaderLabel -> leaderValue))
  }

  /**
   * Each element of statusPerNode is a per-node map passed through unchanged under the members
   * label. The event label is always NodeStatus.
   */
  def clusterNodeStatus(statusPerNode: JSet[JMap[String, AnyRef]], unreachable: JSet[String]): Unit =
    clusterNodeStatus.fire(EventData(
      EventLabel -> NodeStatusEvent,
      MembersLabel -> statusPerNode,
      UnreachableNodesLabel -> unreachable))

  def nodeUnableToJoinEvent(seedNodes: JSet[Address], attempt: Int): Unit =
    nodeUnableToJoinEvent.fire(EventData(
      SeedNodesLabel -> seedNodes,
      Attempt -> attempt))

  /**
   * With the default n of 1 one node is counted; a caller reporting several nodes at once can pass
   * their number.
   */
  def incrementReachableNodes(n: Long = 1): Unit =
    reachableNodes.increment(n)

  /**
   * Lowers the counter by n, then destroys and drops the node's phi, quarantine, domain and member
   * instruments; a later getOrUpdateRemoteInstruments recreates them. For an address with no
   * entry, only the counter changes.
   */
  def decrementReachableNodes(remoteNodeAddress: Address, n: Long = 1): Unit = {
    reachableNodes.decrement(n)

    if (remoteInstruments.contains(remoteNodeAddress)) {
      remoteInstruments(remoteNodeAddress).destroy()
      remoteInstruments -= remoteNodeAddress
    }
  }

  def incrementUnreachableNodes(n: Long = 1): Unit =
    unreachableNodes.increment(n)

  /**
   * Does the same cleanup as decrementReachableNodes, so leaving either set ends the node's remote
   * instruments.
   */
  def decrementUnreachableNodes(remoteNodeAddress: Address, n: Long = 1): Unit = {
    unreachableNodes.decrement(n)

    if (remoteInstruments.contains(remoteNodeAddress)) {
      remoteInstruments(remoteNodeAddress).destroy()
      remoteInstruments -= remoteNodeAddress
    }
  }

  /**
   * Each cache's children are destroyed before the cache is cleared. The maps stay usable, so a
   * getOrUpdate call after destroy builds new children while this node's own instruments remain
   * destroyed.
   */
  def destroy(): Unit = {
    remoteInstruments.values.foreach(_.destroy())
    remoteInstruments.clear()
    phiAccrualThresholdValue.destroy()
    splitBrainResolverEvent.destroy()
    clusterSingletonEvent.destroy()
    shardRegionInstruments.values.foreach(_.destroy())
    shardRegionInstruments.clear()
    shardRegionEvent.destroy()
    shardRegionProxyEvent.destroy()
    senderConnectionInstruments.values.foreach(_.destroy())
    senderConnectionInstruments.clear()
    receiverConnectionInstruments.values.foreach(_.destroy())
    receiverConnectionInstruments.clear()
    clusterCurrentEvent.destroy()
    clusterNodeStatus.destroy()
    nodeUnableToJoinEvent.destroy()
    reachableNodes.destroy()
    unreachableNodes.destroy()
    shardRegionCountValue.destroy()
  }
}

/**
 * Label keys and event values used in the EventData of self-node events.
 */
object SelfNodeInstruments {
  final val DecisionLabel = "decision"
  final val NodesLabel = "nodes"
  final val NodeStatusLabel = "node-status"
  final val UnreachableNodesLabel = "unreachable-nodes"
  final val EventLabel = "event"
  final val ClassLabel = "class"
  final val ActorLabel = "actor"
  final val ShardRegionActorLabel = "shard-region-actor"
  final val TypeNameLabel = "type-name"
  final val MembersLabel = "members"
  final val LeaderLabel = "leader"
  final val SeedNodesLabel = "seed-nodes"
  final val Attempt = "attempt"

  /**
   * The started and stopped values are shared by region events and proxy events.
   */
  final val ShardRegionStartedEvent = "STARTED"
  final val ShardRegionStoppedEvent = "STOPPED"
  final val NodeStatusEvent = "NodeStatus"

  def apply(akkaMeta: AkkaMeta, selfNodeIdentity: Identity, backends: CinnamonBackends): SelfNodeInstruments =
    new SelfNodeInstruments(akkaMeta, selfNodeIdentity, backends)
}

/**
 * Instruments that are attached to an Akka Remote Node.
 */
final class RemoteNodeInstruments(akkaMeta: AkkaMeta, metricFactory: MetricFactory, eventFactory: EventFactory, val identity: Identity) {
  import RemoteNodeInstruments._
  import akkaMeta._

  /**
   * All four instruments are bound to this remote node's identity through the factories passed in.
   */
  private val nodeQuarantinedEvent = eventFactory.createWarning(NodeDescriptor.NodeQuarantinedEvent)
  private val phiAccrualValue = metricFactory.createGaugeDouble(NodeDescriptor.PhiAccrualValue)
  private val clusterDomainEvent = eventFactory.createInfo(NodeDescriptor.ClusterDomainEvent)
  private val clusterMemberEvent = eventFactory.createInfo(NodeDescriptor.ClusterMemberEvent)

  def quarantined(remoteAddress: Address, uid: Long, reason: String): Unit = {
    // uidMessage is Any so it can carry either the Long uid or the "N/A" string. A uid of 0 or
    // below counts as unknown: uid 0 gives "N/A", uid 42 gives 42. A null reason is replaced the
    // same way.
    val uidMessage: Any = if (uid > 0) uid else NotAvailableDescription
    val reasonMessage = if (reason ne null) reason else NotAvailableDescription

    nodeQuarantinedEvent.fire(EventData(
      UidLabel -> uidMessage,
      ReasonLabel -> reasonMessage))
  }

  /**
   * The phi gauge is overwritten with each reading.
   */
  def setPhiAccrualValue(value: Double): Unit =
    phiAccrualValue.set(value)

  /**
   * Only the event name and role are attached, with a null role sent as "N/A".
   */
  def domainEvent(selfAddress: Address, remoteAddress: Address, event: String, role: String): Unit = {
    val roleMessage = if (role ne null) role else NotAvailableDescription
    clusterDomainEvent.fire(EventData(
      EventLabel -> event,
      RoleLabel -> roleMessage))
  }

  /**
   * Sends the member's uid, not its address, together with the version. Only previousMemberStatus
   * is defaulted to "N/A"; memberStatus is passed as given.
   */
  def memberEvent(selfAddress: Address, remoteAddress: UniqueAddress, event: String, version: Long, memberStatus: String, previousMemberStatus: String): Unit = {
    val previousMemberStatusMessage = if (previousMemberStatus ne null) previousMemberStatus else NotAvailableDescription
    clusterMemberEvent.fire(EventData(
      EventLabel -> event,
      VersionLabel -> version,
      MemberUidLabel -> remoteAddress.uid,
      MemberStatusLabel -> memberStatus,
      PreviousMemberStatusLabel -> previousMemberStatusMessage))
  }

  /**
   * Destroys only this node's four instruments. SelfNodeInstruments calls it before dropping the
   * node's entry.
   */
  def destroy(): Unit = {
    nodeQuarantinedEvent.destroy()
    phiAccrualValue.destroy()
    clusterDomainEvent.destroy()
    clusterMemberEvent.destroy()
  }
}

/**
 * NotAvailableDescription is the placeholder sent for a missing uid, reason, role or previous
 * status.
 */
object RemoteNodeInstruments {
  final val UidLabel = "uid"
  final val ReasonLabel = "reason"
  final val NotAvailableDescription = "N/A"
  final val EventLabel = "event"
  final val RoleLabel = "role"
  final val VersionLabel = "version"
  final val MemberAddressLabel = "member-address"
  final val MemberStatusLabel = "member-status"
  final val MemberUidLabel = "member-uid"
  final val PreviousMemberStatusLabel = "previous-member-status"

  def apply(akkaMeta: AkkaMeta, metricFactory: MetricFactory, eventFactory: EventFactory, identity: Identity): RemoteNodeInstruments =
    new RemoteNodeInstruments(akkaMeta, metricFactory, eventFactory, identity)
}

/**
 * Wraps ShardRegion related instruments.
 */
final class ShardRegionInstruments(akkaMeta: AkkaMeta, backends: CinnamonBackends, val shardRegionIdentity: Identity) {
  import akkaMeta._

  /**
   * Region-level metrics are bound to the region identity. Each shard's gauge gets its own
   * identity, built from this one.
   */
  private val metricFactory: MetricFactory = backends.metricsFor(shardRegionIdentity)
  /**
   * Keyed by shard id; shardCountValue follows this map's size.
   */
  private val shardInstruments: TrieMap[String, ShardInstruments] = TrieMap.empty
  /**
   * The rate is marked once per delivered message.
   */
  private val shardRegionDeliveredMessages = metricFactory.createRate(NodeDescriptor.ShardRegionMessagesDelivered)
  private val shardCountValue = metricFactory.createGaugeLong(NodeDescriptor.ShardCountValue)

  def incrementShardRegionDeliveredMessages(): Unit =
    shardRegionDeliveredMessages.mark()

  def addShard(shardActor: ActorRef, shardId: String): Unit =
    // A repeated add for the same shard id keeps the first instruments and actor and leaves the
    // count unchanged, also when shardEntityUpdates registers the id at the same time.
    getOrUpdateShardInstruments(shardActor, shardId)

  /**
   * An unknown shard id does nothing. Otherwise it lowers the count, destroys the shard's gauge
   * and removes the entry, so a later add of the same id is counted again.
   */
  def removeShard(shardId: String): Unit =
    if (shardInstruments.contains(shardId)) {
      shardCountValue.decrement()
      shardInstruments(shardId).destroy()
      shardInstruments.remove(shardId)
    }

  /**
   * actorRef is used only for the identity on first registration. For example, addShard(a, "1")
   * followed by getOrUpdateShardInstruments(b, "1") returns a's instruments, and the count stays
   * 1.
   */
  def getOrUpdateShardInstruments(actorRef: ActorRef, shardId: String): ShardInstruments =
    shardInstruments.getOrElse(shardId, {
      val shardIdentity = ShardIdentity(shardRegionIdentity, actorRef, shardId)
      // Counted only when the shard id is inserted, so this agrees with addShard: whichever
      // registers the id first increments the gauge.
      val created = ShardInstruments(akkaMeta, backends, shardIdentity)
      shardInstruments.putIfAbsent(shardId, created).getOrElse { shardCountValue.increment(); created }
    })

  /**
   * Destroys every shard's gauge and clears the map before destroying the region's own rate and
   * count.
   */
  def destroy(): Unit = {
    shardInstruments.values.foreach(_.destroy())
    shardInstruments.clear()
    shardRegionDeliveredMessages.destroy()
    shardCountValue.destroy()
  }
}

object ShardRegionInstruments {
  def apply(akkaMeta: AkkaMeta, backends: CinnamonBackends, shardRegionIdentity: Identity): ShardRegionInstruments =
    new ShardRegionInstruments(akkaMeta, backends, shardRegionIdentity)
}

/**
 * Wraps Shard instruments
 */
final class ShardInstruments(akkaMeta: AkkaMeta, backends: CinnamonBackends, val shardIdentity: Identity) {
  import akkaMeta._

  /**
   * Each shard has its own metric factory, keyed by its shard identity.
   */
  private val metricFactory: MetricFactory = backends.metricsFor(shardIdentity)
  private val shardEntityCountValue = metricFactory.createGaugeLong(NodeDescriptor.ShardEntityCountValue)

  /**
   * Sets the absolute entity count, so callers pass the full count rather than a delta: reporting
   * 5 and then 3 leaves 3.
   */
  def setShardEntityCountValue(count: Long): Unit =
    shardEntityCountValue.set(count)

  def destroy(): Unit =
    shardEntityCountValue.destroy()
}

object ShardInstruments {
  def apply(akkaMeta: AkkaMeta, backends: CinnamonBackends, shardIdentity: Identity): ShardInstruments =
    new ShardInstruments(akkaMeta, backends, shardIdentity)
}

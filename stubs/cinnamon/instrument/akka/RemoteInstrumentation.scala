// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka

import java.nio.ByteBuffer
import java.util
import akka.actor.{ ActorRef, ActorSystem, Address }
import akka.alias.dispatch.sysmsg.SystemMessage

/**
 * An actor instrumentation that also gets the remoting and cluster hooks.
 */
abstract class RemoteInstrumentation extends ActorInstrumentation {

  def remoteSerializationTimingEnabled: Boolean

  def remoteIdentifier(): Int

  def remoteActorTold(actorRef: ActorRef, message: Any, sender: ActorRef): AnyRef

  def remoteSystemMessageSent(actorRef: ActorRef, message: SystemMessage): AnyRef

  def remoteSerializeContext(context: AnyRef, buffer: ByteBuffer): Unit

  def remoteMessageSent(message: Any, context: AnyRef, size: Int, time: Long): Unit

  def remoteDeserializeContext(buffer: ByteBuffer, length: Int): AnyRef

  def remoteMessageReceived(actorRef: ActorRef, message: Any, sender: ActorRef, context: AnyRef, size: Int, time: Long): Unit

  def remoteMessageDispatch(actorRef: ActorRef, message: Any, sender: ActorRef, toldContext: AnyRef): AnyRef

  def remoteMessageCompleted(actorRef: ActorRef, message: Any, sender: ActorRef, dispatchContext: AnyRef): Unit

  def remoteNodeQuarantined(selfAddress: Address, remoteAddress: Address, uid: Long, reason: String): Unit

  def remotePhiAccrualValue(selfAddress: Address, remoteAddress: Address, phiAccrualValue: Double, thresholdValue: Double): Unit

  def clusterCurrentState(system: ActorSystem, selfAddress: Address, members: util.Map[UniqueAddress, String], unreachable: util.Set[Address], leader: Address): Unit

  def clusterDomainEvent(selfAddress: Address, remoteAddress: Address, event: String, role: String): Unit

  def clusterMemberEvent(selfAddress: Address, remoteUniqueAddress: UniqueAddress, event: String, version: Long, memberStatus: String, previousMemberStatus: String): Unit

  def splitBrainResolverDecision(selfAddress: Address, decision: String, nodes: util.Set[Address], unreachableNodes: util.Set[Address]): Unit

  def clusterSingletonEvent(selfAddress: Address, event: String, singletonActorClass: String, singletonActorName: String): Unit

  def clusterNodeUnableToJoin(selfAddress: Address, seedNodes: util.Set[Address], attempt: Int): Unit

  def shardRegionStarted(selfAddress: Address, shardRegionActor: ActorRef, typeName: String, isProxyRegion: Boolean): Unit

  def shardRegionStopped(selfAddress: Address, shardRegionActor: ActorRef, typeName: String, isProxyRegion: Boolean): Unit

  def shardRegionMessageDelivered(selfAddress: Address, actorRef: ActorRef, shardRegionName: String): Unit

  def shardRetrieved(selfAddress: Address, typeName: String, shardActor: ActorRef, shardId: String): Unit

  def shardStopped(selfAddress: Address, typeName: String, shardId: String): Unit

  def shardEntityUpdates(selfAddress: Address, shardActorRef: ActorRef, typeName: String, shardId: String, shardEntityCount: Long): Unit
}

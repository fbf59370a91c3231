// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka

import akka.actor.ActorRef

/**
 * One slot of metadata per actor, given by the host to one instrumentation.
 */
abstract class ActorMetadata {

  def canHaveMetadata(actorRef: ActorRef): Boolean

  def actorClass(actorRef: ActorRef): Class[_]

  def isRouter(actorRef: ActorRef): Boolean

  def attachTo(actorRef: ActorRef, metadata: AnyRef): Unit

  def extractFrom(actorRef: ActorRef): AnyRef

  /**
   * Detaches the metadata and returns it; null when none was attached.
   */
  def removeFrom(actorRef: ActorRef): AnyRef
}

object ActorMetadata {

  /**
   * The tags the host set for the actor with AgentStandIn.setActorTags; empty by default.
   */
  def getActorTags(actorRef: ActorRef): Set[String] = AgentStandIn.actorTags(actorRef)
}

// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka

import java.util.concurrent.ConcurrentHashMap
import akka.actor.ActorRef
import akka.agentstandin.ActorRefInternals
import cinnamon.akka.actor.ActorRefScope

/**
 * Actor metadata in a map keyed by ActorRef. Give each instrumentation its own instance, since
 * each holds one slot per actor. Attaching null detaches.
 */
class MapActorMetadata extends ActorMetadata {
  private val attached = new ConcurrentHashMap[ActorRef, AnyRef]

  override def canHaveMetadata(actorRef: ActorRef): Boolean =
    actorRef != null && ActorRefScope.isLocal(actorRef)

  override def actorClass(actorRef: ActorRef): Class[_] = ActorRefInternals.actorClass(actorRef)

  override def isRouter(actorRef: ActorRef): Boolean = ActorRefInternals.isRouter(actorRef)

  override def attachTo(actorRef: ActorRef, metadata: AnyRef): Unit =
    if (actorRef != null) {
      if (metadata == null) attached.remove(actorRef) else attached.put(actorRef, metadata)
    }

  override def extractFrom(actorRef: ActorRef): AnyRef =
    if (actorRef == null) null else attached.get(actorRef)

  override def removeFrom(actorRef: ActorRef): AnyRef =
    if (actorRef == null) null else attached.remove(actorRef)
}

// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka.persistence

import akka.actor.ActorRef

/**
 * The hooks around persisting an event: called returns the event context, written gets it and
 * returns the context that done gets.
 */
abstract class AkkaPersistenceInstrumentation {

  def persistEventCalled(actorRef: ActorRef, event: Any, commandEnvelope: Any): AnyRef

  def persistEventWritten(actorRef: ActorRef, event: Any, eventContext: AnyRef): AnyRef

  def persistEventDone(actorRef: ActorRef, event: Any, eventContext: AnyRef): Unit
}

object AkkaPersistenceInstrumentation {

  /**
   * Thrown while creating an instrumentation that has nothing to do; the host then goes without it.
   */
  class DisabledException(msg: String) extends RuntimeException(msg)
}

/**
 * Hooks that do nothing and return null contexts.
 */
class EmptyAkkaPersistenceInstrumentation extends AkkaPersistenceInstrumentation {

  override def persistEventCalled(actorRef: ActorRef, event: Any, commandEnvelope: Any): AnyRef = null

  override def persistEventWritten(actorRef: ActorRef, event: Any, eventContext: AnyRef): AnyRef = null

  override def persistEventDone(actorRef: ActorRef, event: Any, eventContext: AnyRef): Unit = ()
}

// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka

import akka.actor.ActorRef
import akka.util.Timeout

/**
 * The ask-pattern hooks, for an actor instrumentation that mixes this in. actorAsked returns the
 * asked context that the later hooks get.
 */
trait AskPatternActorInstrumentation extends ActorInstrumentation {

  def actorAsked(actorRef: ActorRef, message: AnyRef, timeout: Timeout): AnyRef

  def actorAskSending(actorRef: ActorRef, message: Any, timeout: Timeout, askedContext: Any): AnyRef

  def actorAskSent(actorRef: ActorRef, message: Any, timeout: Timeout, askSendingContext: Any): Unit

  def actorAskCompleted(actorRef: ActorRef, message: AnyRef, timeout: Timeout, alreadyCompleted: Boolean, askedContext: Any): Unit

  def actorAskFailed(actorRef: ActorRef, message: AnyRef, timeout: Timeout, alreadyCompleted: Boolean, askedContext: Any, failure: Throwable): Unit

  def actorAskTimedOut(actorRef: ActorRef, message: AnyRef, timeout: Timeout, askedContext: Any): Unit
}

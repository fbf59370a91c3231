// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka

import akka.actor.Actor
import akka.dispatch.RequiresMessageQueue
import cinnamon.instrument.akka.ActorInstrumentation.currentActorContext

/**
 * Mix into an actor to get the calls the agent makes around message processing: actorReceived,
 * then the message with the current actor context set, then actorCompleted; and actorStopped after
 * postStop. The actor gets the stand-in's mailbox (its system needs AgentStandIn.config), so every
 * message arrives told, carrying each instrumentation's told context; a message that Akka enqueues
 * as it is but hands to receive (Terminated) is told as it is received.
 */
trait InstrumentedActor extends Actor with RequiresMessageQueue[AgentStandIn.ToldQueue] {

  override def aroundReceive(receive: Actor.Receive, msg: Any): Unit = {
    val sender = this.sender()
    val (message, toldContexts) = msg match {
      case AgentStandIn.Told(message, contexts) => (message, contexts)
      case message => (message, AgentStandIn.told(context.system, self, message, sender))
    }
    val receivedContexts = toldContexts.map {
      case (instrumentation, toldContext) => instrumentation -> instrumentation.actorReceived(self, message, sender, toldContext)
    }
    val previous = currentActorContext.get
    currentActorContext.set(context)
    try super.aroundReceive(receive, message)
    finally {
      try receivedContexts.foreach {
        case (instrumentation, receivedContext) => instrumentation.actorCompleted(self, message, sender, receivedContext)
      }
      finally currentActorContext.set(previous)
    }
  }

  override def aroundPostStop(): Unit =
    try super.aroundPostStop()
    finally AgentStandIn.instrumentations(context.system).foreach(_.actorStopped(self))
}

// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka

import akka.actor.Actor
import cinnamon.instrument.akka.ActorInstrumentation.{ EMPTY_CONTEXT, currentActorContext }

/**
 * Mix into an actor to get the calls the agent makes around message processing: actorReceived,
 * then the message with the current actor context set, then actorCompleted; and actorStopped after
 * postStop. A message sent with AgentStandIn.tell carries each instrumentation's told context; any
 * other message gets EMPTY_CONTEXT from the instrumentations registered for the system.
 */
trait InstrumentedActor extends Actor {

  override def aroundReceive(receive: Actor.Receive, msg: Any): Unit = {
    val (message, toldContexts) = msg match {
      case AgentStandIn.Told(message, contexts) => (message, contexts)
      case message => (message, AgentStandIn.instrumentations(context.system).map(_ -> EMPTY_CONTEXT))
    }
    val sender = this.sender()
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

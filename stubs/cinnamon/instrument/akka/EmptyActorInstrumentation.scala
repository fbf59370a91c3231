// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka

import java.util.concurrent.ExecutorService
import akka.actor.{ ActorRef, ActorSystem }
import akka.alias.dispatch.sysmsg.SystemMessage
import akka.dispatch.MessageDispatcher
import akka.event.Logging.{ Error, Warning }
import cinnamon.instrument.akka.ActorInstrumentation.EMPTY_CONTEXT

/**
 * An actor instrumentation whose hooks do nothing; hooks that return a context return
 * EMPTY_CONTEXT, and dispatcherExecute returns the given runnable.
 */
class EmptyActorInstrumentation extends ActorInstrumentation {

  override def initialize(registry: ActorInstrumentation.DataRegistry): Unit = ()

  override def systemStarted(system: ActorSystem): Unit = ()

  override def systemShutdown(system: ActorSystem): Unit = ()

  override def dispatcherCreated(dispatcher: MessageDispatcher): Unit = ()

  override def dispatcherStarted(dispatcher: MessageDispatcher, system: ActorSystem, executorService: ExecutorService): Unit = ()

  override def dispatcherStopped(dispatcher: MessageDispatcher): Unit = ()

  override def dispatcherUpdateEntries(dispatcher: MessageDispatcher, entries: Long): Unit = ()

  override def dispatcherExecute(dispatcher: MessageDispatcher, executorService: ExecutorService, runnable: Runnable): Runnable = runnable

  override def systemMessageSent(actorRef: ActorRef, message: SystemMessage): AnyRef = EMPTY_CONTEXT

  override def systemMessageReceived(actorRef: ActorRef, message: SystemMessage, sentContext: AnyRef): AnyRef = EMPTY_CONTEXT

  override def systemMessageCompleted(actorRef: ActorRef, message: SystemMessage, receivedContext: AnyRef): Unit = ()

  override def actorCreated(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit = ()

  override def actorStarted(actorRef: ActorRef): Unit = ()

  override def actorStopped(actorRef: ActorRef): Unit = ()

  override def actorTold(actorRef: ActorRef, message: Any, sender: ActorRef): AnyRef = EMPTY_CONTEXT

  override def actorMessageDropped(actorRef: ActorRef, message: Any, sender: ActorRef, toldContext: AnyRef): Unit = ()

  override def actorReceived(actorRef: ActorRef, message: Any, sender: ActorRef, toldContext: AnyRef): AnyRef = EMPTY_CONTEXT

  override def actorCompleted(actorRef: ActorRef, message: Any, sender: ActorRef, receivedContext: AnyRef): Unit = ()

  override def deadLetterEnqueued(actorRef: ActorRef, message: Any, sender: ActorRef, toldContext: AnyRef): Unit = ()

  override def actorStashed(actorRef: ActorRef, message: Any, sender: ActorRef, context: AnyRef): AnyRef = EMPTY_CONTEXT

  override def actorUnstashed(actorRef: ActorRef, message: Any, context: AnyRef, unstashAll: Boolean): Unit = ()

  override def actorStashCleared(actorRef: ActorRef, size: Int): Unit = ()

  override def actorIdle(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit = ()

  override def actorRunning(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit = ()

  override def actorScheduled(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit = ()

  override def routerActorReceived(actorRef: ActorRef, message: AnyRef, toldContext: AnyRef): AnyRef = EMPTY_CONTEXT

  override def routerActorCompleted(actorRef: ActorRef, message: Any, context: AnyRef): Unit = ()

  override def bufferElementAppended(message: Any, actorRef: ActorRef): AnyRef = EMPTY_CONTEXT

  override def bufferForeachStarted(): AnyRef = EMPTY_CONTEXT

  override def bufferElementApplied(message: Any, actorRef: ActorRef, appendedContext: AnyRef): AnyRef = EMPTY_CONTEXT

  override def bufferElementCompleted(message: Any, actorRef: ActorRef, appliedContext: AnyRef): Unit = ()

  override def bufferForeachCompleted(startedContext: AnyRef): Unit = ()

  override def eventUnhandled(actorRef: ActorRef, message: Any, sender: ActorRef): Unit = ()

  override def eventLogError(error: Error): Unit = ()

  override def eventLogWarning(warning: Warning): Unit = ()

  override def eventDeadLetter(actorRef: ActorRef, message: Any, sender: ActorRef): Unit = ()

  override def eventActorFailure(actorRef: ActorRef, cause: Throwable): Unit = ()
}

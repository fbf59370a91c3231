// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka

import java.util.concurrent.ExecutorService
import akka.actor.{ ActorContext, ActorRef, ActorSystem }
import akka.alias.dispatch.sysmsg.SystemMessage
import akka.dispatch.MessageDispatcher
import akka.event.Logging.{ Error, Warning }

/**
 * The hooks the host calls on an actor instrumentation. Hooks that return a context get that
 * context back in the matching later hook.
 */
abstract class ActorInstrumentation {

  def initialize(registry: ActorInstrumentation.DataRegistry): Unit

  def systemStarted(system: ActorSystem): Unit

  def systemShutdown(system: ActorSystem): Unit

  def dispatcherCreated(dispatcher: MessageDispatcher): Unit

  def dispatcherStarted(dispatcher: MessageDispatcher, system: ActorSystem, executorService: ExecutorService): Unit

  def dispatcherStopped(dispatcher: MessageDispatcher): Unit

  def dispatcherUpdateEntries(dispatcher: MessageDispatcher, entries: Long): Unit

  /**
   * Returns the runnable that the dispatcher executes in place of the given one.
   */
  def dispatcherExecute(dispatcher: MessageDispatcher, executorService: ExecutorService, runnable: Runnable): Runnable

  def systemMessageSent(actorRef: ActorRef, message: SystemMessage): AnyRef

  def systemMessageReceived(actorRef: ActorRef, message: SystemMessage, sentContext: AnyRef): AnyRef

  def systemMessageCompleted(actorRef: ActorRef, message: SystemMessage, receivedContext: AnyRef): Unit

  def actorCreated(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit

  def actorStarted(actorRef: ActorRef): Unit

  def actorStopped(actorRef: ActorRef): Unit

  def actorTold(actorRef: ActorRef, message: Any, sender: ActorRef): AnyRef

  def actorMessageDropped(actorRef: ActorRef, message: Any, sender: ActorRef, toldContext: AnyRef): Unit

  def actorReceived(actorRef: ActorRef, message: Any, sender: ActorRef, toldContext: AnyRef): AnyRef

  def actorCompleted(actorRef: ActorRef, message: Any, sender: ActorRef, receivedContext: AnyRef): Unit

  def deadLetterEnqueued(actorRef: ActorRef, message: Any, sender: ActorRef, toldContext: AnyRef): Unit

  def actorStashed(actorRef: ActorRef, message: Any, sender: ActorRef, context: AnyRef): AnyRef

  def actorUnstashed(actorRef: ActorRef, message: Any, context: AnyRef, unstashAll: Boolean): Unit

  def actorStashCleared(actorRef: ActorRef, size: Int): Unit

  def actorIdle(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit

  def actorRunning(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit

  def actorScheduled(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit

  def routerActorReceived(actorRef: ActorRef, message: AnyRef, toldContext: AnyRef): AnyRef

  def routerActorCompleted(actorRef: ActorRef, message: Any, context: AnyRef): Unit

  def bufferElementAppended(message: Any, actorRef: ActorRef): AnyRef

  def bufferForeachStarted(): AnyRef

  def bufferElementApplied(message: Any, actorRef: ActorRef, appendedContext: AnyRef): AnyRef

  def bufferElementCompleted(message: Any, actorRef: ActorRef, appliedContext: AnyRef): Unit

  def bufferForeachCompleted(startedContext: AnyRef): Unit

  def eventUnhandled(actorRef: ActorRef, message: Any, sender: ActorRef): Unit

  def eventLogError(error: Error): Unit

  def eventLogWarning(warning: Warning): Unit

  def eventDeadLetter(actorRef: ActorRef, message: Any, sender: ActorRef): Unit

  def eventActorFailure(actorRef: ActorRef, cause: Throwable): Unit
}

object ActorInstrumentation {

  /**
   * The context of a hook that has nothing to pass on; compared by reference.
   */
  val EMPTY_CONTEXT: AnyRef = new AnyRef {
    override def toString: String = "EMPTY_CONTEXT"
  }

  /**
   * Data shared by the instrumentations of one actor system, one instance per class.
   */
  trait DataRegistry {
    /**
     * Returns the instance registered for the class, or registers and returns a new one from the
     * supplier.
     */
    def getOrRegisterNew[T](clazz: Class[T], supplier: () => T): T
  }

  /**
   * Returns the instrumentation registered for the system that is a T, or, for classOf[Ensemble],
   * the ensemble of all registered ones when there are several; null when there is none.
   */
  def access[T](system: ActorSystem, clazz: Class[T]): T = AgentStandIn.access(system, clazz)

  /**
   * The context of the actor whose message the current thread processes; null outside message
   * processing.
   */
  def getCurrentActorContext: ActorContext = currentActorContext.get

  private[akka] val currentActorContext = new ThreadLocal[ActorContext]
}

// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package akka.agentstandin

import akka.actor.{ ActorRef, ActorRefWithCell, AutoReceivedMessage, LocalActorRef, RepointableActorRef }
import java.util.concurrent.ExecutorService
import akka.dispatch.{ Dispatcher, ExecutorServiceDelegate, MessageDispatcher }
import akka.routing.RoutedActorRef

/**
 * What the stand-in reads from Akka's private[akka] actor ref classes.
 */
object ActorRefInternals {

  def isRouter(actorRef: ActorRef): Boolean = actorRef.isInstanceOf[RoutedActorRef]

  /**
   * A message that Akka's actor cell handles itself, such as PoisonPill or Terminated.
   */
  def isAutoReceived(message: Any): Boolean = message.isInstanceOf[AutoReceivedMessage]

  /**
   * The actor class from the Props of the actor's cell; null for refs without a cell.
   */
  def actorClass(actorRef: ActorRef): Class[_] = actorRef match {
    case withCell: ActorRefWithCell if withCell.underlying != null => withCell.underlying.props.actorClass()
    case _ => null
  }

  /**
   * The dispatcher of the actor's cell. A repointable ref, such as a top-level actor or a router,
   * already holds the dispatcher that its cell gets once started.
   */
  def dispatcher(actorRef: ActorRef): MessageDispatcher = actorRef match {
    case local: LocalActorRef             => local.underlying.dispatcher
    case repointable: RepointableActorRef => repointable.dispatcher
    case _                                => null
  }

  /**
   * The executor that the agent hands to dispatcherStarted: the one behind a dispatcher's
   * delegate; null for other dispatchers.
   */
  def executorService(dispatcher: MessageDispatcher): ExecutorService = dispatcher match {
    case d: Dispatcher =>
      val method = classOf[Dispatcher].getDeclaredMethod("executorService")
      method.setAccessible(true)
      method.invoke(d).asInstanceOf[ExecutorServiceDelegate].executor
    case _ => null
  }
}

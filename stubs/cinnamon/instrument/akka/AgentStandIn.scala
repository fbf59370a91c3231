// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka

import java.util
import java.util.concurrent.{ ConcurrentHashMap, ConcurrentLinkedQueue }
import akka.actor.{ ActorContext, ActorRef, ActorRefFactory, ActorSystem, Props }
import akka.agentstandin.ActorRefInternals
import akka.dispatch.{ Envelope, MailboxType, MessageQueue, ProducesMessageQueue, UnboundedQueueBasedMessageQueue }
import com.typesafe.config.{ Config, ConfigFactory }

/**
 * The host's side, played by hand: it keeps the instrumentations registered per actor system and
 * makes the calls that the agent makes when actors are created and messages are told. Creating the
 * instrumentations and calling initialize, systemStarted and systemShutdown is left to the caller.
 */
object AgentStandIn {

  /**
   * The Akka settings that give each InstrumentedActor the stand-in's mailbox; a caller puts them
   * under its own: `config.withFallback(AgentStandIn.config)`.
   */
  val config: Config = ConfigFactory.parseString(s"""
    akka.actor.mailbox.requirements { "${classOf[ToldQueue].getName}" = cinnamon-agent-stand-in-mailbox }
    cinnamon-agent-stand-in-mailbox.mailbox-type = "${classOf[ToldMailbox].getName}"
  """)

  /**
   * A told message with the told context of each instrumentation it was told to; InstrumentedActor
   * unwraps it.
   */
  final case class Told(message: Any, contexts: Seq[(ActorInstrumentation, AnyRef)])

  /**
   * Calls actorTold on every instrumentation registered for the system, in order, and returns
   * their told contexts.
   */
  private[akka] def told(system: ActorSystem, target: ActorRef, message: Any, sender: ActorRef): Seq[(ActorInstrumentation, AnyRef)] =
    instrumentations(system).map(instrumentation => instrumentation -> instrumentation.actorTold(target, message, sender))

  final class ToldMailbox(settings: ActorSystem.Settings, config: Config) extends MailboxType with ProducesMessageQueue[ToldQueue] {
    override def create(owner: Option[ActorRef], system: Option[ActorSystem]): MessageQueue = new ToldQueue(system.orNull)
  }

  /**
   * Where a message enters the mailbox, on the sender's thread, it is told to the instrumentations
   * registered for the system and enqueued wrapped in Told with their contexts. Messages that Akka
   * handles itself (PoisonPill, Kill, Identify, Terminated) are enqueued as they are.
   */
  final class ToldQueue(system: ActorSystem) extends ConcurrentLinkedQueue[Envelope] with UnboundedQueueBasedMessageQueue {
    override def queue: ConcurrentLinkedQueue[Envelope] = this

    override def enqueue(receiver: ActorRef, handle: Envelope): Unit = super.enqueue(receiver, handle.message match {
      case message if ActorRefInternals.isAutoReceived(message) => handle
      case message => Envelope(Told(message, told(system, receiver, message, handle.sender)), handle.sender)
    })
  }

  private val registered = new ConcurrentHashMap[ActorSystem, Vector[ActorInstrumentation]]
  private val registries = new ConcurrentHashMap[ActorSystem, ActorInstrumentation.DataRegistry]
  private val tags = new ConcurrentHashMap[ActorRef, Set[String]]

  /**
   * Adds the instrumentations to those registered for the system, in order.
   */
  def register(system: ActorSystem, instrumentations: ActorInstrumentation*): Unit =
    registered.merge(system, instrumentations.toVector, (existing, added) => existing ++ added)

  /**
   * Forgets the system's instrumentations and its data registry.
   */
  def unregister(system: ActorSystem): Unit = {
    registered.remove(system)
    registries.remove(system)
  }

  def instrumentations(system: ActorSystem): Seq[ActorInstrumentation] =
    registered.getOrDefault(system, Vector.empty)

  /**
   * The system's data registry: one instance per class, shared by all its instrumentations.
   */
  def dataRegistry(system: ActorSystem): ActorInstrumentation.DataRegistry =
    registries.computeIfAbsent(system, _ => new ClassDataRegistry)

  /**
   * Sets the tags that ActorMetadata.getActorTags returns for the actor; an empty set removes them.
   */
  def setActorTags(actorRef: ActorRef, actorTags: Set[String]): Unit =
    if (actorTags.isEmpty) tags.remove(actorRef) else tags.put(actorRef, actorTags)

  private[akka] def actorTags(actorRef: ActorRef): Set[String] =
    if (actorRef == null) Set.empty else tags.getOrDefault(actorRef, Set.empty)

  private[akka] def access[T](system: ActorSystem, clazz: Class[T]): T = {
    val all = instrumentations(system)
    val found: Any =
      if (clazz == classOf[Ensemble]) { if (all.size > 1) new Ensemble(all) else null }
      else all.find(clazz.isInstance).orNull
    found.asInstanceOf[T]
  }

  /**
   * Creates the actor, then calls actorCreated with the dispatcher of the actor's cell and
   * actorStarted on every instrumentation registered for the system, as the agent does when the
   * actor cell is created.
   */
  def actorOf(factory: ActorRefFactory, props: Props, name: String): ActorRef = {
    val actorRef = factory.actorOf(props, name)
    val all = instrumentations(systemOf(factory))
    if (all.nonEmpty) {
      val dispatcher = ActorRefInternals.dispatcher(actorRef)
      all.foreach(_.actorCreated(actorRef, dispatcher))
      all.foreach(_.actorStarted(actorRef))
    }
    actorRef
  }

  private def systemOf(factory: ActorRefFactory): ActorSystem = factory match {
    case system: ActorSystem   => system
    case context: ActorContext => context.system
    case other                 => throw new IllegalArgumentException(s"No actor system for $other")
  }

  private final class ClassDataRegistry extends ActorInstrumentation.DataRegistry {
    private val instances = new util.HashMap[Class[_], Any]

    override def getOrRegisterNew[T](clazz: Class[T], supplier: () => T): T = synchronized {
      if (instances.containsKey(clazz)) instances.get(clazz).asInstanceOf[T]
      else {
        val instance = supplier()
        instances.put(clazz, instance)
        instance
      }
    }
  }
}

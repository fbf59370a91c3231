/*
 * Runs a real actor system with the actor and ask-pattern instrumentations attached, so tests can
 * drive hooks and read the metrics and events those hooks produce. The constructor builds the
 * layered config, creates both instrumentations and registers them with AgentStandIn. It then
 * calls initialize, systemStarted and the dispatcher hooks for the default dispatcher, in that
 * order, before any test actor exists. Tests create actors through actorOf so that actorCreated
 * and actorStarted fire. They read instruments by full name from the chmetrics registry and poll
 * the log events gathered by a subscriber actor. close undoes the setup: systemShutdown,
 * unregister, then terminate.
 */
package cinnamon.akka

import java.util.concurrent.ConcurrentLinkedQueue
import akka.actor.{ Actor, ActorRef, ActorSystem, Props }
import akka.agentstandin.ActorRefInternals
import akka.event.Logging.LogEvent
import cinnamon.akka.pattern.CinnamonAskPatternInstrumentation
import cinnamon.instrument.akka.{ AgentStandIn, InstrumentedActor, MapActorMetadata, MapDispatcherMetadata }
import com.typesafe.config.ConfigFactory
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * A real actor system with the actor and ask-pattern instrumentations made by their create
 * methods and registered with the agent stand-in, started as the agent starts them.
 */
final class TestAgent(extraConfig: String = "", val name: String = "test") extends AutoCloseable {
  /**
   * Earlier layers win: extraConfig overrides the loaded application config, and
   * AgentStandIn.config comes last so its mailbox mapping for InstrumentedActor applies unless a
   * test overrides it.
   */
  val config = ConfigFactory.parseString(extraConfig).withFallback(ConfigFactory.load()).withFallback(AgentStandIn.config)
  val system = ActorSystem(name, config)
  val logs = new ConcurrentLinkedQueue[LogEvent]
  // Log events reach this actor asynchronously, so logs may lag behind the code that fired them;
  // tests read it through awaitLogs rather than directly.
  system.eventStream.subscribe(system.actorOf(Props(new Actor {
    def receive = { case event: LogEvent => logs.add(event) }
  })), classOf[LogEvent])

  val dispatcherMetadata = new MapDispatcherMetadata
  val instrumentation = CinnamonActorInstrumentation.create(name, config, system.eventStream, new MapActorMetadata, dispatcherMetadata)
    .asInstanceOf[CinnamonActorInstrumentation]
  val askPattern = CinnamonAskPatternInstrumentation.create(name, config, system.eventStream, new MapActorMetadata)
    .asInstanceOf[CinnamonAskPatternInstrumentation]
  val instrumentations = Seq(instrumentation, askPattern)
  // Registration must come before any actor is created, because AgentStandIn.actorOf and the
  // mailbox look up a system's instrumentations when an actor is created or told a message.
  AgentStandIn.register(system, instrumentations: _*)
  // Both instrumentations get the same per-system data registry, so one instance of each
  // registered class is shared between them.
  instrumentations.foreach(_.initialize(AgentStandIn.dataRegistry(system)))
  instrumentations.foreach(_.systemStarted(system))
  val dispatcher = system.dispatchers.defaultGlobalDispatcher
  instrumentations.foreach(_.dispatcherCreated(dispatcher))
  // The executor is read by reflection from the dispatcher's delegate, the same executor the hook
  // receives for a started dispatcher.
  instrumentations.foreach(_.dispatcherStarted(dispatcher, system, ActorRefInternals.executorService(dispatcher)))

  /**
   * Both getters are re-evaluated on each call, so this always reads the registry the
   * instrumentation's backends currently hold.
   */
  def registry = instrumentation.backends.registry

  /**
   * The name of an actor's metric when it is reported by instance, with no dimensions.
   */
  def actorMetric(path: String, key: String): String = s"metrics.akka.systems.$name.actors.$path.$key"
  /**
   * Example: messageMetric("/user/a", "x") in system "test" gives
   * "metrics.akka.systems.test.actors./user/a.messages.all.x".
   */
  def messageMetric(path: String, key: String): String = actorMetric(path, s"messages.all.$key")

  /**
   * Reads a metric without creating it; a missing name fails.
   */
  private def metric[M](metrics: java.util.Map[String, M], name: String): M =
    // The failure lists every registered name, sorted, so a misspelt name can be compared against
    // what actually exists.
    Option(metrics.get(name)).getOrElse(throw new AssertionError(s"No metric $name in ${names.toSeq.sorted.mkString(", ")}"))
  def counter(name: String): Long = metric(registry.getCounters, name).getCount
  def meter(name: String): Long = metric(registry.getMeters, name).getCount
  def histogram(name: String) = metric(registry.getHistograms, name).getSnapshot
  /**
   * Returned as Any because each gauge's value type depends on how it was created.
   */
  def gauge(name: String): Any = metric(registry.getGauges, name).getValue
  def names: Set[String] = registry.getNames.asScala.toSet

  def actorOf(props: Props, actorName: String): ActorRef = AgentStandIn.actorOf(system, props, actorName)
  /**
   * The default receive accepts and ignores every message.
   */
  def actorOf(actorName: String, receive: Actor.Receive = { case _ => }): ActorRef =
    actorOf(Props(new TestAgent.Receiver(receive)), actorName)

  /**
   * The messages of log events that match, waiting up to 3 seconds for one.
   */
  def awaitLogs(matching: String): Seq[String] = {
    // Polls every 20 ms for up to 3 seconds; each check scans the whole queue again. If nothing
    // matches in time, the result is empty rather than an error.
    val deadline = 3.seconds.fromNow
    def found = logs.asScala.map(_.message.toString).filter(_.contains(matching)).toSeq
    while (found.isEmpty && deadline.hasTimeLeft()) Thread.sleep(20)
    found
  }

  def await(condition: => Boolean): Boolean = {
    val deadline = 3.seconds.fromNow
    // Exceptions thrown while polling count as false. The final evaluation after the loop is not
    // wrapped, so an exception there reaches the caller.
    while (!Try(condition).getOrElse(false) && deadline.hasTimeLeft()) Thread.sleep(20)
    condition
  }

  override def close(): Unit = {
    instrumentations.foreach(_.systemShutdown(system))
    AgentStandIn.unregister(system)
    // Waits up to 10 seconds for termination; a slower shutdown makes Await throw.
    Await.result(system.terminate(), 10.seconds)
  }
}

object TestAgent {
  /**
   * Mixing in InstrumentedActor gives the actor the mailbox from AgentStandIn.config, so its
   * messages pass through the told hooks.
   */
  class Receiver(handler: Actor.Receive) extends Actor with InstrumentedActor {
    def receive = handler
  }
}

/*
 * Plays by hand the calls an instrumentation agent would make, against a real actor system. Two
 * instrumentations are created, registered, and taken through initialize, systemStarted and the
 * dispatcher callbacks, all before any actor is created. Five pings then go from a pinger to a
 * ponger, and one ask is wrapped in actorAsked and actorAskCompleted. The run ends with an info
 * event, a wait past one report, and systemShutdown before the system terminates.
 */
package cinnamon.example

import akka.actor.{ Actor, ActorRef, ActorSystem, Props }
import akka.agentstandin.ActorRefInternals
import akka.pattern.ask
import akka.util.Timeout
import cinnamon.akka.CinnamonActorInstrumentation
import cinnamon.akka.pattern.CinnamonAskPatternInstrumentation
import cinnamon.instrument.akka.{ AgentStandIn, AskPatternActorInstrumentation, InstrumentedActor, MapActorMetadata, MapDispatcherMetadata }
import com.calvotor.cinnamon.akka.{ CinnamonEvents, CinnamonMetrics, Stopwatch }
import com.typesafe.config.ConfigFactory
import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Does the agent's part by hand: creates the instrumentations, registers them for a real actor
 * system and plays the agent's calls for a few messages between two actors.
 */
object Example extends App {
  final case class Go(pings: Int)
  final case class Ping(n: Int)
  final case class Pong(n: Int)

  /**
   * Starts the "ping-pong" stopwatch around the pings it tells.
   */
  class Pinger(ponger: ActorRef) extends Actor with InstrumentedActor {
    def receive = {
      // The stopwatch named "ping-pong" is started around sending all the pings. Ponger stops the
      // same name for each ping it receives.
      case Go(pings) => Stopwatch(context.system).start("ping-pong",
        (1 to pings).foreach(n => ponger ! Ping(n)))
      case Pong(_) =>
    }
  }

  /**
   * Counts the pings and stops the stopwatch that the pinger started.
   */
  class Ponger extends Actor with InstrumentedActor {
    /**
     * Lazy, so the counter is first created when a ping arrives, from inside the running actor's
     * context.
     */
    private lazy val pings = CinnamonMetrics(context).createCounter("pings")
    def receive = {
      case Ping(n) =>
        pings.increment()
        Stopwatch(context.system).stop("ping-pong")
        sender() ! Pong(n)
    }
  }

  /**
   * The inline settings win over the application config, which wins over AgentStandIn's defaults.
   * Every actor under /user is reported by instance, and the console reporter prints once a
   * second.
   */
  val config = ConfigFactory.parseString("""
    cinnamon.akka.actors { "/user/*" { report-by = instance, thresholds.mailbox-size = 2, metrics.mailbox-size.sampling-period = 0 } }
    cinnamon.chmetrics.reporters = [console-reporter]
    cinnamon.chmetrics.console-reporter.frequency = 1s
  """).withFallback(ConfigFactory.load()).withFallback(AgentStandIn.config)
  val system = ActorSystem("example", config)

  val dispatcherMetadata = new MapDispatcherMetadata
  val actorInstrumentation = CinnamonActorInstrumentation.create(system.name, config, system.eventStream, new MapActorMetadata, dispatcherMetadata)
  val askInstrumentation = CinnamonAskPatternInstrumentation.create(system.name, config, system.eventStream, new MapActorMetadata)
  val instrumentations = Seq(actorInstrumentation, askInstrumentation)
  AgentStandIn.register(system, instrumentations: _*)
  instrumentations.foreach(_.initialize(AgentStandIn.dataRegistry(system)))
  instrumentations.foreach(_.systemStarted(system))
  val dispatcher = system.dispatchers.defaultGlobalDispatcher
  instrumentations.foreach(_.dispatcherCreated(dispatcher))
  instrumentations.foreach(_.dispatcherStarted(dispatcher, system, ActorRefInternals.executorService(dispatcher)))

  val ponger = AgentStandIn.actorOf(system, Props(new Ponger), "ponger")
  val pinger = AgentStandIn.actorOf(system, Props(new Pinger(ponger)), "pinger")
  pinger ! Go(5)

  implicit val timeout: Timeout = 3.seconds
  val askPattern = askInstrumentation.asInstanceOf[AskPatternActorInstrumentation]
  /**
   * The context that actorAsked returns is passed back to actorAskCompleted once the ask is over.
   * Ping(6) gets Pong(6) back within three seconds, or Await throws.
   */
  val askedContext = askPattern.actorAsked(ponger, Ping(6), timeout)
  val pong = Await.result((ponger ? Ping(6)).mapTo[Pong], timeout.duration)
  askPattern.actorAskCompleted(ponger, Ping(6), timeout, false, askedContext)

  CinnamonEvents(system).createInfoEvent("example-finished").fire("pongs" -> pong)
  // the reporter's next report shows the stopwatch, whose metrics go before the final report
  Thread.sleep(1200)
  // The instrumentations are told of the shutdown before the system terminates.
  instrumentations.foreach(_.systemShutdown(system))
  Await.result(system.terminate(), 10.seconds)
}

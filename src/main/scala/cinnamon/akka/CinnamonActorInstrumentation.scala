/*
 * Receives the actor system's lifecycle callbacks for dispatchers, actors, routers, stashes,
 * remoting and cluster events, and turns them into metrics and events through per-object
 * instrument classes. Configuration flags are read once at construction. initialize must run
 * before any actor callback, because those callbacks read the backends and actorMetadata it
 * assigns. Actor instruments are attached to each ActorRef and dispatcher instruments to each
 * dispatcher through the two metadata objects, and later callbacks look them up there. Stopwatch
 * state moves with a message through the context objects returned from the told and received hooks
 * and is restored on completion. Per-node instruments live in TrieMaps keyed by address and are
 * destroyed in systemShutdown.
 */
package cinnamon.akka

import java.time.Duration
import java.util
import java.util.concurrent.ExecutorService
import akka.actor.{ ActorRef, ActorSystem, Address, Cancellable, ExtendedActorSystem }
import akka.dispatch.{ MessageDispatcher, PinnedDispatcherConfigurator }
import akka.event.Logging.{ Error, Warning }
import akka.event.EventStream
import cinnamon.akka.DispatcherInstruments.{ PinnedExecutorServiceInstruments, removeFrom, extractFrom, extractIdentityFrom }
import cinnamon.akka.actor.ActorRefScope
import cinnamon.backend.CinnamonBackends
import cinnamon.compat.CollectionConverters._
import cinnamon.config.Configuration
import cinnamon.core.ExecutorServiceInstruments
import cinnamon.core.akka.AkkaLoggingProvider
import cinnamon.datastructure.TrailingWildcardMap
import cinnamon.info.VersionInfoMetric
import cinnamon.instrument.akka.ActorInstrumentation.EMPTY_CONTEXT
import cinnamon.instrument.akka.{ ActorInstrumentation, ActorMetadata, DispatcherMetadata, Ensemble, RemoteInstrumentation, UniqueAddress }
import cinnamon.mbean.ThresholdSettingsInfo
import cinnamon.time.Timestamp
import com.calvotor.cinnamon.akka.{ MessageClassFormatter, Stopwatch }
import com.calvotor.cinnamon.event.EventFactory
import com.calvotor.cinnamon.logging.LoggingProvider
import com.calvotor.cinnamon.meta.{ CinnamonMeta, Identity }
import com.calvotor.cinnamon.metric.MetricFactory
import com.calvotor.cinnamon.stopwatch.Timekeeper.Stopwatches
import com.typesafe.config.Config
import scala.collection.concurrent.TrieMap
import CinnamonActorInstrumentation._

object CinnamonActorInstrumentation {

  /**
   * Factory that exposes the instrumentation only through its RemoteInstrumentation interface.
   */
  def create(
    actorSystemName: String,
    config:          Config,
    eventStream:     EventStream,
    actorMetadata:   ActorMetadata,
    dispatcherMetadata: DispatcherMetadata): RemoteInstrumentation =
    new CinnamonActorInstrumentation(actorSystemName, config, eventStream, actorMetadata, dispatcherMetadata)

  /** Returns all CinnamonActorInstrumentations from the provided actor system.
   */
  def getAllFrom(system: ActorSystem): Seq[CinnamonActorInstrumentation] =
    // When an Ensemble is registered, every member of this class is returned. Otherwise the system
    // is asked for a single instance, giving an empty Seq when there is none.
    Option(ActorInstrumentation.access(system, classOf[Ensemble])) match {
      case Some(ensemble) ⇒
        ensemble.getAll(classOf[CinnamonActorInstrumentation]).asScala.toSeq
      case None ⇒
        Option(ActorInstrumentation.access(system, classOf[CinnamonActorInstrumentation])).toSeq
    }

  /** Returns the first CinnamonActorInstrumentation from the provided actor system, or null if there is none.
   */
  def getFrom(system: ActorSystem): CinnamonActorInstrumentation =
    getAllFrom(system).headOption.orNull

  /**
   * Self of the actor whose message the current thread is processing, or null when the thread is
   * not running inside an actor.
   */
  def currentActorRef: ActorRef = {
    val context = ActorInstrumentation.getCurrentActorContext
    if (context != null) context.self else null
  }

  /**
   * Placeholder that safeAddress returns for null addresses, so map keys and identities are never
   * built from null.
   */
  final val UnknownAddress: Address = new Address("akka", "unknown")

  /**
   * Equals 2^20. It is the only phi value remotePhiAccrualValue writes that did not come directly
   * from the failure detector.
   */
  final val MaxPhiValue: Double = 1048576d

  /**
   * Runs the runnable on the system's default dispatcher after initialDelay and then every
   * interval. The companion object lets callers use it without creating an instance.
   */
  class Deprecated {
    def schedule(system: ActorSystem, initialDelay: Duration, interval: Duration, runnable: Runnable): Cancellable =
      system.scheduler.schedule(initialDelay, interval, runnable)(system.dispatcher)
  }

  object Deprecated extends Deprecated
}

class CinnamonActorInstrumentation(
    actorSystemName:         String,
    config:                  Config,
    eventStream:             EventStream,
    metadata:                ActorMetadata,
    dispatcherMetadata:      DispatcherMetadata) extends RemoteInstrumentation {

  /**
   * Stays null until systemStarted sees an ExtendedActorSystem. The node-level connection helpers
   * use it as this node's self address.
   */
  @volatile private var _address: Address = null
  /**
   * Stays "local" unless the default address has global scope. AkkaMeta reads it through the
   * closure below on each call, so a later update in systemStarted is still seen.
   */
  @volatile private var _stringAddress: String = "local"

  val cinnamonMeta = CinnamonMeta.fromConfig(config)
  val logging: LoggingProvider = new AkkaLoggingProvider(eventStream)
  /**
   * The formatter gets a logger from the event-stream logging provider, so problems while building
   * it are reported there.
   */
  private val messageClassFormatter = {
    val logger = logging.get(this.getClass)
    MessageClassFormatter.messageClassFormatter(config, getClass.getClassLoader, logger)
  }
  val akkaMeta = new AkkaMeta(config, actorSystemName, cinnamonMeta, messageClassFormatter, () ⇒ _stringAddress)

  val executorMeta: ExecutorServiceInstruments.ExecutorMeta = ExecutorServiceInstruments.createMeta(config)

  /**
   * Maps a stopwatch name to its threshold settings. stopwatchStopped compares elapsed time
   * against these, and systemShutdown unregisters them.
   */
  val stopwatchThresholds: Map[String, ThresholdSettingsInfo] =
    StopwatchInstruments.thresholds(config, actorSystemName)

  /**
   * Like the flags below, this is read once at construction. Changing it needs a new instance.
   */
  override val remoteSerializationTimingEnabled: Boolean =
    Configuration.getBoolean(config, "cinnamon.akka.remote.serialization-timing")
  val clusterDomainEventEnabled: Boolean = {
    Configuration.getBoolean(config, "cinnamon.akka.cluster.domain-events")
  }
  val clusterMemberEventEnabled: Boolean =
    Configuration.getBoolean(config, "cinnamon.akka.cluster.member-events")

  val clusterSingletonEventEnabled: Boolean =
    Configuration.getBoolean(config, "cinnamon.akka.cluster.singleton-events")

  val clusterShardRegionInfoEnabled: Boolean =
    Configuration.getBoolean(config, "cinnamon.akka.cluster.shard-region-info")

  val failureDetectorMetricsEnabled =
    Configuration.getBoolean(config, "cinnamon.akka.remote.failure-detector-metrics")

  val splitBrainResolverEventsEnabled: Boolean =
    Configuration.getBoolean(config, "cinnamon.akka.cluster.split-brain-resolver-events")

  val clusterNodeMetricsEnabled: Boolean =
    Configuration.getBoolean(config, "cinnamon.akka.cluster.node-metrics")

  val clusterNodeStatusEnabled: Boolean =
    Configuration.getBoolean(config, "cinnamon.akka.cluster.node-status")

  /**
   * Configured in milliseconds. A value of zero or less turns off the periodic status report that
   * clusterCurrentState would otherwise schedule.
   */
  val clusterNodeStatusInterval: Duration =
    Duration.ofMillis(Configuration.getDuration(config, "cinnamon.akka.cluster.node-status-interval"))

  /**
   * One entry per stopwatch name, created the first time that stopwatch stops.
   */
  val stopwatchInstruments = TrieMap.empty[String, StopwatchInstruments]

  /**
   * One SelfNodeInstruments per self address, created by getOrUpdateSelfInstruments and destroyed
   * in systemShutdown.
   */
  val nodeInstruments = TrieMap.empty[Address, SelfNodeInstruments]

  /**
   * Holds "ReachableMember" or "UnreachableMember" for each known node. clusterMemberEvent
   * compares against it so that each transition changes the node counts only once.
   */
  val clusterNodeReachabilityMap = TrieMap.empty[Address, String]

  /**
   * Latest member status per UniqueAddress. reportPeriodicClusterNodeStatus reports this map, and
   * MemberRemoved deletes the entry.
   */
  val clusterNodeStatusMap = TrieMap.empty[UniqueAddress, String]

  val stopwatchActiveTimeEnabled: Boolean =
    Configuration.getBoolean(config, "cinnamon.stopwatch.active-time")

  val stopwatchEnabled: Boolean =
    Configuration.getBoolean(config, "cinnamon.stopwatch.enabled")

  /**
   * When stopwatches are enabled, each stopped stopwatch is routed to stopwatchStopped. When they
   * are disabled, the empty timekeeper is used and every stopwatch hook below returns early or
   * returns empty.
   */
  final val timekeeper = {
    if (stopwatchEnabled) new Stopwatch.DefaultTimekeeper(stopwatchActiveTimeEnabled, stopwatchEnabled) {
      override def stopped(name: String, elapsed: Long, active: Long): Unit =
        stopwatchStopped(name, elapsed, active)
    }
    else Stopwatch.EmptyDefaultTimekeeper
  }
  def getTimekeeper = timekeeper

  /**
   * Takes the stopwatches active on the current thread by suspending them, so they can travel with
   * a message. This is the start of every suspend, swap and restore pair in this class.
   */
  def getStopwatches: Stopwatches = if (stopwatchEnabled) timekeeper.suspendStopwatches() else Stopwatches.empty
  /**
   * A context that is not a Stopwatches value, such as EMPTY_CONTEXT, resumes an empty set. The
   * current thread therefore never keeps stopwatches from an earlier message.
   */
  def setStopwatches(context: AnyRef): Unit =
    if (stopwatchEnabled) context match {
      case stopwatches: Stopwatches => timekeeper.resumeStopwatches(stopwatches)
      case _                        => timekeeper.resumeEmptyStopwatches()
    }
  /**
   * Suspends the current thread's set, resumes the one carried in context, and returns the
   * suspended set. A later setStopwatches with that returned value puts the thread back as it was.
   */
  def swapStopwatches(context: AnyRef): Stopwatches =
    if (stopwatchEnabled) {
      val stopwatches = getStopwatches
      setStopwatches(context)
      stopwatches
    } else Stopwatches.empty

  // these variables are set in the initialize method
  var backends: CinnamonBackends = _
  var actorConfiguration: ActorConfiguration = _
  var actorMetadata: CinnamonActorMetadata = _

  /**
   * Called to initialize the ensemble of instrumentation modules
   */
  override def initialize(registry: ActorInstrumentation.DataRegistry): Unit = {
    // Looks the backends up in the registry and uses the starter only when none are registered
    // yet.
    backends = registry.getOrRegisterNew(
      classOf[CinnamonBackends],
      CinnamonBackends.starter(cinnamonMeta, config, logging)
    )
    // Built only for its effect on the backends. The instance is not kept.
    new VersionInfoMetric(backends)
    actorConfiguration = ActorConfiguration.fromConfig(config, logging)
    // Must come after the two assignments above, since it is built from actorConfiguration and
    // backends.
    actorMetadata = new CinnamonActorMetadata(akkaMeta, metadata, actorConfiguration, backends)
  }

  /**
   * Assigned in systemStarted. The lazy value below reads it when first forced, so it must not be
   * forced before then.
   */
  private var deadLetterActorRef: ActorRef = _
  /**
   * Instruments for the dead-letter actor, reported by its path without address. Metric and event
   * factories are NONE, sampling and thresholds are all zero, and only connections are turned on.
   * eventDeadLetter uses them to obtain connection instruments.
   */
  private lazy val deadLetterActorInstruments: ActorInstruments = {
    val actorReportSettings = ActorReportSettings(
      reportBy = Seq(new ReportByInstance(deadLetterActorRef.path.toStringWithoutAddress)),
      traceable = false,
      propagation = false,
      routers = false,
      connections = true,
      mailboxSizeSamplingPeriod = 0L,
      mailboxSizeSamplingBackfill = 0L,
      stashSizeSamplingPeriod = 0L,
      stashSizeSamplingBackfill = 0L,
      mailboxSizeThreshold = 0,
      stashSizeThreshold = 0,
      mailboxTimeNanosThreshold = 0L,
      processingTimeNanosThreshold = 0L,
      remoteMessageSizeThreshold = 0L,
      messageType = true)

    new ActorInstruments(
      akkaMeta,
      deadLetterActorRef,
      MetricFactory.NONE,
      EventFactory.NONE,
      actorReportSettings,
      akkaMeta.deadLetterIdentity,
      backends)
  }

  /**
   * For a system that is not an ExtendedActorSystem, the address, the string address and the
   * dead-letter ref keep their defaults.
   */
  override def systemStarted(system: ActorSystem): Unit = system match {
    case ext: ExtendedActorSystem =>
      deadLetterActorRef = ext.provider.deadLetters

      val address = ext.provider.getDefaultAddress
      _address = address
      if (address.hasGlobalScope)
        // For example, a hostPort of "sys@host:2552" becomes "host:2552".
        _stringAddress = address.hostPort.split("@")(1) // system name is part of the host port
    case _ =>
  }

  /**
   * Every instrument built on the backends is destroyed first, and the backends are shut down
   * last.
   */
  override def systemShutdown(system: ActorSystem): Unit = {
    stopwatchInstruments.values.foreach(_.destroy())
    StopwatchInstruments.unregisterThresholds(stopwatchThresholds)

    nodeInstruments.values.foreach(_.destroy())

    CinnamonBackends.shutdown(backends)
  }

  /**
   * Creates the instruments for a name on its first stop and records elapsed and active time. The
   * comparison is inclusive, so with a 5 ms threshold an elapsed time of exactly 5 ms fires the
   * time-limit event.
   */
  def stopwatchStopped(name: String, elapsed: Long, active: Long): Unit = {
    val instruments =
      stopwatchInstruments.getOrElseUpdate(name,
        new StopwatchInstruments(name, stopwatchActiveTimeEnabled, akkaMeta, backends))
    instruments.stopped(elapsed, active)

    // null means no threshold is configured for this stopwatch name, so no event is fired.
    val settings = stopwatchThresholds.getOrElse(name, null)
    if (settings != null) {
      val threshold = settings.thresholdSettings.getThresholdTimeNanos
      if (elapsed >= threshold)
        instruments.fireTimeLimitEvent(elapsed, threshold)
    }
  }

  /**
   * Dispatcher-id patterns that may end in a wildcard. dispatcherStarted matches each dispatcher's
   * id against them to decide what to collect.
   */
  val dispatcherBasicInformation = new TrailingWildcardMap(config.getStringList("cinnamon.akka.dispatchers.basic-information.names"))
  val dispatcherTimeInformation = new TrailingWildcardMap(config.getStringList("cinnamon.akka.dispatchers.time-information.names"))

  /**
   * Every read and write of the plain HashMap below happens while holding this lock.
   */
  val pinnedDispatcherMapLock = new Object
  val pinnedDispatcherMap = new util.HashMap[Identity, PinnedExecutorServiceInstruments]

  /**
   * Attaches only an identity. dispatcherStarted and actorCreated read it back later through
   * extractIdentityFrom.
   */
  override def dispatcherCreated(dispatcher: MessageDispatcher): Unit = {
    val identity = akkaMeta.DispatcherIdentity(
      dispatcher, akkaMeta.addressIdentity, akkaMeta.dispatcherDimensionEnabled)
    dispatcherMetadata.attachIdentityTo(dispatcher, identity)
  }

  /**
   * Instruments are attached only when the dispatcher has an identity and its id matches at least
   * one name list. With time information alone, the executor-service instruments are null and only
   * queue timing is collected.
   */
  override def dispatcherStarted(dispatcher: MessageDispatcher, system: ActorSystem, executorService: ExecutorService): Unit = {
    val identity = extractIdentityFrom(dispatcher, dispatcherMetadata)
    val collectBasic = dispatcherBasicInformation.matches(dispatcher.id)
    val collectTime = dispatcherTimeInformation.matches(dispatcher.id)

    if (identity != null && (collectBasic || collectTime)) {
      val factory = backends.metricsFor(identity)

      val executorServiceInstruments =
        if (collectBasic) {
          if (dispatcher.configurator.isInstanceOf[PinnedDispatcherConfigurator]) {
            // pinned dispatchers with the same identity share one instruments object
            pinnedDispatcherMapLock.synchronized {
              // The first pinned dispatcher for an identity creates and registers the shared
              // object. Later ones reuse it, and each one adds itself so the count of live
              // dispatchers is kept.
              val existingPinnedESI = pinnedDispatcherMap.get(identity)
              val pinnedESI =
                if (existingPinnedESI == null) {
                  val newPinnedESI = new PinnedExecutorServiceInstruments(factory, executorMeta)
                  pinnedDispatcherMap.put(identity, newPinnedESI)
                  newPinnedESI
                } else existingPinnedESI
              pinnedESI.addDispatcher(dispatcher)
              pinnedESI
            }
          } else {
            // Wraps the given executor service for metrics. Each non-pinned dispatcher gets its
            // own instruments.
            ExecutorServiceInstruments.monitor(factory, executorMeta, executorService)
          }
        } else null

      dispatcherMetadata.attachTo(dispatcher, DispatcherInstruments(
        akkaMeta, factory, identity, executorServiceInstruments, collectTime))
    }
  }

  /**
   * Removes the attached instruments first, so hooks that run later find nothing. Null
   * executor-service instruments mean time-only collection. For pinned dispatchers,
   * removeDispatcher returns how many remain, and nothing is destroyed while any remain.
   */
  override def dispatcherStopped(dispatcher: MessageDispatcher): Unit = {
    val dispatcherInstruments = removeFrom(dispatcher, dispatcherMetadata)
    if (dispatcherInstruments != null) {
      dispatcherInstruments.executorServiceInstruments match {
        case null =>
          dispatcherInstruments.destroy()
        case instruments: PinnedExecutorServiceInstruments =>
          // shared instruments are destroyed once the last pinned dispatcher is removed
          if (instruments.removeDispatcher(dispatcher) == 0) {
            pinnedDispatcherMapLock.synchronized {
              val identity = dispatcherInstruments.identity
              val existingPinnedESI = pinnedDispatcherMap.get(identity)
              // Checked again under the lock. A dispatcher with the same identity may have
              // registered between the removal and this point, and in that case the shared
              // instruments are kept.
              if (existingPinnedESI == instruments && instruments.count == 0) {
                pinnedDispatcherMap.remove(identity)
                instruments.destroy()
                dispatcherInstruments.destroy()
              }
            }
          }
        case instruments: ExecutorServiceInstruments =>
          instruments.destroy()
          dispatcherInstruments.destroy()
      }
    }
  }

  /**
   * Entry counts are not recorded.
   */
  override def dispatcherUpdateEntries(dispatcher: MessageDispatcher, entries: Long): Unit = ()

  /**
   * The executor runs whatever this returns: the runnable wrapped by addToQueue for queue timing,
   * or the original when no instruments are attached.
   */
  override def dispatcherExecute(dispatcher: MessageDispatcher, executorService: ExecutorService, runnable: Runnable): Runnable = {
    val dispatcherInstruments = extractFrom(dispatcher, dispatcherMetadata)
    if (dispatcherInstruments != null)
      dispatcherInstruments.addToQueue(runnable)
    else
      runnable
  }

  /**
   * System messages are not instrumented. EMPTY_CONTEXT is returned and ignored by the hooks that
   * receive it.
   */
  override def systemMessageSent(actorRef: ActorRef, message: akka.alias.dispatch.sysmsg.SystemMessage): AnyRef =
    EMPTY_CONTEXT

  override def systemMessageReceived(actorRef: ActorRef, message: akka.alias.dispatch.sysmsg.SystemMessage, sentContext: AnyRef): AnyRef =
    EMPTY_CONTEXT

  override def systemMessageCompleted(actorRef: ActorRef, message: akka.alias.dispatch.sysmsg.SystemMessage, receivedContext: AnyRef): Unit =
    ()

  /**
   * The dispatcher identity can be null when the dispatcher has none. actorMetadata decides
   * whether to attach instruments.
   */
  override def actorCreated(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit = {
    val dispatcherIdentity = extractIdentityFrom(dispatcher, dispatcherMetadata)
    actorMetadata.attachTo(actorRef, dispatcherIdentity)
  }

  /**
   * Actors without instruments are skipped, so running-actor counts include only instrumented
   * actors.
   */
  override def actorStarted(actorRef: ActorRef): Unit = {
    val instruments = actorMetadata.extractActorInstrumentsFrom(actorRef)
    if (instruments != null) {
      instruments.incrementRunningActors()
    }
  }

  /**
   * Called when the supervision lifecycle of an Actor has ended. All messages left in the mailbox will be dropped.
   *
   * @param actorRef the Actor which has been stopped.
   */
  override def actorStopped(actorRef: ActorRef): Unit = {
    // Messages still in the mailbox are counted as dropped. For example, a mailbox size of 3 at
    // stop adds 3 dropped messages, and then the running count drops by one.
    actorMetadata.removeFrom(actorRef) match {
      case instruments: ActorInstruments =>
        val mailboxSize = instruments.clearMailboxSize(Timestamp.now)
        instruments.incrementDroppedMessages(mailboxSize)
        instruments.decrementRunningActors()
        instruments.destroy()
      case instruments: RouterInstruments =>
        instruments.destroy()
      case _ => // do nothing
    }
  }

  /**
   * The value returned here comes back as toldContext in actorReceived or actorMessageDropped. It
   * is an ActorContext holding the told time and the suspended stopwatches when the receiver is
   * instrumented, and otherwise just the stopwatches.
   */
  override def actorTold(actorRef: ActorRef, message: Any, sender: ActorRef): AnyRef = {
    val instruments = actorMetadata.extractActorInstrumentsFrom(actorRef)
    val senderInstruments = actorMetadata.extractActorInstrumentsFrom(sender)
    val stopwatches = getStopwatches

    // The sender is counted even when the receiver has no instruments.
    if (senderInstruments != null)
      senderInstruments.incrementSentMessages(message)

    if (instruments != null) {
      val toldTimestamp = Timestamp.now
      instruments.incrementMailboxSize(message, toldTimestamp)

      // A connection is marked only when both the receiver and the chosen sender have connections
      // turned on.
      if (instruments.actorReportSettings.connections) {
        val currentSender = currentActorRef

        // prefer the actor that is currently processing a message, otherwise use the given sender
        val currentSenderInstruments = actorMetadata.extractActorInstrumentsFrom(currentSender)
        val realSenderInstruments =
          if (currentSenderInstruments != null) currentSenderInstruments
          else actorMetadata.extractActorInstrumentsFrom(sender)

        if (realSenderInstruments != null && realSenderInstruments.actorReportSettings.connections) {
          realSenderInstruments.getActorConnectionInstruments(instruments).markMessage()
        }
      }

      new ActorContext(toldTimestamp, stopwatches)
    } else stopwatches
  }

  /**
   * The mailbox count goes back down because the message will never be received, and the message
   * is counted as dropped.
   */
  override def actorMessageDropped(actorRef: ActorRef, message: Any, sender: ActorRef, toldContext: AnyRef): Unit = {
    val instruments = actorMetadata.extractActorInstrumentsFrom(actorRef)
    if (instruments != null) {
      instruments.decrementMailboxSize(message, Timestamp.now)
      instruments.incrementDroppedMessages()
    }
  }

  /**
   * Mailbox time is the received time minus the told time. For example, told at 1,000 ns and
   * received at 4,500 ns gives 3,500 ns. The received time is stored on the context so that
   * actorCompleted can measure processing time from it.
   */
  override def actorReceived(actorRef: ActorRef, message: Any, sender: ActorRef, toldContext: AnyRef): AnyRef = {
    val instruments = actorMetadata.extractActorInstrumentsFrom(actorRef)
    if (instruments != null) {
      val receivedTimeNanos = Timestamp.now
      instruments.decrementMailboxSize(message, receivedTimeNanos)

      // EMPTY_CONTEXT carries no timestamps. Any other context is treated as the ActorContext
      // built in actorTold.
      if (toldContext ne EMPTY_CONTEXT) {
        val actorContext = toldContext.asInstanceOf[ActorContext]
        actorContext.actorReceivedTimestamp = receivedTimeNanos

        val toldTimestamp = actorContext.actorToldTimestamp
        // Timestamp.none means no told time was captured, so mailbox time is skipped rather than
        // computed from an unset value.
        if (toldTimestamp != Timestamp.none) {
          val mailboxTime = receivedTimeNanos - toldTimestamp
          instruments.updateMailboxTime(message, mailboxTime)
        }
      }
    }

    // restore the stopwatches on the current thread and supply the old ones to store
    toldContext match {
      case aC: ActorContext => aC.withStopwatches(swapStopwatches(aC.stopwatches))
      case _                => swapStopwatches(toldContext)
    }
  }

  /**
   * Processing time is the completion time minus the received time stored by actorReceived, or by
   * actorUnstashed when the message came from the stash. Only an ActorContext carries that time.
   */
  override def actorCompleted(actorRef: ActorRef, message: Any, sender: ActorRef, receivedContext: AnyRef): Unit = {
    val instruments = actorMetadata.extractActorInstrumentsFrom(actorRef)
    if (instruments != null) {
      instruments.incrementProcessedMessages(message)
      receivedContext match {
        case aC: ActorContext =>
          val completedTime = Timestamp.now
          val receivedTime = aC.actorReceivedTimestamp
          val processingTime = completedTime - receivedTime
          instruments.updateProcessingTime(message, processingTime)
        case _ =>
      }
    }

    // restore the stopwatches that were active before the message was received
    receivedContext match {
      // The stopwatches restored here are the ones swapped out in actorReceived, which returns the
      // thread to its state before the message.
      case c: ActorContext => setStopwatches(c.stopwatches)
      case other           => setStopwatches(other)
    }
  }

  override def deadLetterEnqueued(actorRef: ActorRef, message: Any, sender: ActorRef, toldContext: AnyRef): Unit = ()

  /**
   * The context is returned unchanged, so the told timestamp and stopwatches travel with the
   * stashed message.
   */
  override def actorStashed(actorRef: ActorRef, message: Any, sender: ActorRef, context: AnyRef): AnyRef = {
    val instruments = actorMetadata.extractActorInstrumentsFrom(actorRef)
    if (instruments != null)
      instruments.incrementStashSize(message, Timestamp.now)
    context
  }

  /**
   * The message moves from the stash back to the mailbox. During an unstash-all the stash size is
   * not decremented for each message; actorStashCleared resets it instead. The received time is
   * reset to now, so processing time is measured from the unstash.
   */
  def actorUnstashed(actorRef: ActorRef, message: Any, context: AnyRef, unstashAll: Boolean): Unit = {
    val instruments = actorMetadata.extractActorInstrumentsFrom(actorRef)
    if (instruments != null) {
      val now = Timestamp.now

      if (!unstashAll) instruments.decrementStashSize(now)
      instruments.incrementMailboxSize(message, now)

      if (context ne EMPTY_CONTEXT) {
        context match {
          case aC: ActorContext => aC.actorReceivedTimestamp = now
          case _                =>
        }
      }
    }
  }

  /**
   * Sets the stash size to the given size at the current time instead of stepping it message by
   * message.
   */
  def actorStashCleared(actorRef: ActorRef, size: Int): Unit = {
    val instruments = actorMetadata.extractActorInstrumentsFrom(actorRef)
    if (instruments != null) {
      instruments.resetStashSize(Timestamp.now, size)
    }
  }

  /**
   * Only pinned dispatchers track whether their single thread is busy. Other executor instruments
   * ignore idle and running signals.
   */
  override def actorIdle(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit = {
    val dispatcherInstruments = extractFrom(dispatcher, dispatcherMetadata)
    if (dispatcherInstruments != null) {
      dispatcherInstruments.executorServiceInstruments match {
        case pinnedESI: PinnedExecutorServiceInstruments => pinnedESI.stopRunning(dispatcher)
        case _ => // do nothing
      }
    }
  }

  /**
   * Counterpart of actorIdle: marks the pinned dispatcher's thread as busy.
   */
  override def actorRunning(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit = {
    val dispatcherInstruments = extractFrom(dispatcher, dispatcherMetadata)
    if (dispatcherInstruments != null) {
      dispatcherInstruments.executorServiceInstruments match {
        case pinnedESI: PinnedExecutorServiceInstruments => pinnedESI.startRunning(dispatcher)
        case _                                           => // do nothing
      }
    }
  }

  /**
   * Scheduling is not recorded.
   */
  override def actorScheduled(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit = ()

  /**
   * Called when a Router receives a message.
   */
  def routerActorReceived(actorRef: ActorRef, message: AnyRef, toldContext: AnyRef): AnyRef = {
    // The timestamp is read back in routerActorCompleted. EMPTY_CONTEXT makes that method skip the
    // timing.
    val instruments = actorMetadata.extractRouterInstrumentsFrom(actorRef)
    if (instruments != null)
      new RouterContext(Timestamp.now)
    else EMPTY_CONTEXT
  }

  /**
   * Called when a Router has routed a message.
   */
  def routerActorCompleted(actorRef: ActorRef, message: Any, context: AnyRef): Unit = {
    // Routing time is the current time minus the time the router received the message. Routed
    // messages are counted even when no RouterContext is present.
    val instruments = actorMetadata.extractRouterInstrumentsFrom(actorRef)
    if (instruments != null) {
      instruments.incrementRoutedMessages(message)
      context match {
        case rC: RouterContext => instruments.updateRouterProcessingTime(message, Timestamp.now - rC.actorReceivedTimestamp)
        case _ =>
      }
    }
  }

  /**
   * Buffered messages use the same pattern as actor messages. The stopwatches are captured when a
   * message is appended or the loop starts, swapped in when the message is applied, and restored
   * when it completes.
   */
  override def bufferElementAppended(message: Any, actorRef: ActorRef): Stopwatches = getStopwatches

  override def bufferForeachStarted(): Stopwatches = getStopwatches

  override def bufferElementApplied(message: Any, actorRef: ActorRef, appendedContext: AnyRef): Stopwatches =
    swapStopwatches(appendedContext)

  override def bufferElementCompleted(message: Any, actorRef: ActorRef, appliedContext: AnyRef): Unit =
    setStopwatches(appliedContext)

  override def bufferForeachCompleted(startedContext: AnyRef): Unit =
    setStopwatches(startedContext)

  /**
   * Uses the local sender's connection to this actor when the sender has connections turned on.
   * Otherwise, for a remote sender, it uses this actor's remote-received connection for the
   * sender's address. In all other cases it returns NONE, whose mark calls record nothing.
   */
  private def getSenderConnectionInstruments(sender: ActorRef, instruments: ActorInstruments): ConnectionInstruments = {
    val senderInstruments = actorMetadata.extractActorInstrumentsFrom(sender)

    if (senderInstruments != null && senderInstruments.actorReportSettings.connections)
      senderInstruments.getActorConnectionInstruments(instruments)
    else if (!ActorRefScope.isLocal(sender) && instruments.actorReportSettings.connections)
      instruments.getRemoteReceivedConnectionInstruments(sender.path.address)
    else ConnectionInstruments.NONE
  }

  /**
   * Node-level connection from this node's address to a remote sender's node. A local sender gives
   * NONE.
   */
  private def getRemoteSenderNodeConnectionInstruments(sender: ActorRef, instruments: ActorInstruments): ConnectionInstruments = {
    if (!ActorRefScope.isLocal(sender) && instruments.actorReportSettings.connections)
      getOrUpdateReceiverNodeConnectionInstruments(_address, sender.path.address)
    else ConnectionInstruments.NONE
  }

  /**
   * Each unhandled message is recorded on the actor and, with connections on, on both the
   * sender-to-actor and the node-level connection.
   */
  override def eventUnhandled(actorRef: ActorRef, message: Any, sender: ActorRef): Unit = {
    val instruments = actorMetadata.extractActorInstrumentsFrom(actorRef)
    if (instruments != null) {
      instruments.eventUnhandled(message, sender)

      if (instruments.actorReportSettings.connections) {
        getSenderConnectionInstruments(sender, instruments).markUnhandledMessage()
        getRemoteSenderNodeConnectionInstruments(sender, instruments).markUnhandledMessage()
      }
    }
  }

  /**
   * Log errors are attributed to the actor processing a message on the current thread. Errors
   * logged outside an actor are ignored.
   */
  override def eventLogError(error: Error): Unit = {
    val currentActorContext = ActorInstrumentation.getCurrentActorContext
    if (currentActorContext != null) {
      val instruments = actorMetadata.extractActorInstrumentsFrom(currentActorContext.self)
      if (instruments != null) {
        instruments.eventLogError(error)

        if (instruments.actorReportSettings.connections) {
          getSenderConnectionInstruments(currentActorContext.sender(), instruments).markLogError()
          getRemoteSenderNodeConnectionInstruments(currentActorContext.sender(), instruments).markLogError()
        }
      }
    }
  }

  /**
   * Works like eventLogError: the warning is charged to the current thread's actor and its current
   * sender.
   */
  override def eventLogWarning(warning: Warning): Unit = {
    val currentActorContext = ActorInstrumentation.getCurrentActorContext
    if (currentActorContext != null) {
      val instruments = actorMetadata.extractActorInstrumentsFrom(currentActorContext.self)
      if (instruments != null) {
        instruments.eventLogWarning(warning)

        if (instruments.actorReportSettings.connections) {
          getSenderConnectionInstruments(currentActorContext.sender(), instruments).markLogWarning()
          getRemoteSenderNodeConnectionInstruments(currentActorContext.sender(), instruments).markLogWarning()
        }
      }
    }
  }

  /**
   * The dead letter is recorded on the sender if it has instruments. The connection marks go to
   * the dead-letter actor's instruments, which forces the lazy value and so needs systemStarted to
   * have run.
   */
  override def eventDeadLetter(actorRef: ActorRef, message: Any, sender: ActorRef): Unit = {
    val senderInstruments = actorMetadata.extractActorInstrumentsFrom(sender)
    if (senderInstruments != null) {
      senderInstruments.eventDeadLetter(actorRef, message)
    }

    val connectionInstruments = getSenderConnectionInstruments(sender, deadLetterActorInstruments)
    connectionInstruments.markMessage() // a deadletter is always a message
    connectionInstruments.markDeadLetter()

    val remoteNodeConnectionInstruments = getRemoteSenderNodeConnectionInstruments(sender, deadLetterActorInstruments)
    remoteNodeConnectionInstruments.markMessage() // a deadletter is always a message
    remoteNodeConnectionInstruments.markDeadLetter()
  }

  /**
   * The sender comes from the current thread's actor context, so this relies on being called while
   * that actor is processing a message.
   */
  override def eventActorFailure(actorRef: ActorRef, cause: Throwable): Unit = {
    val instruments = actorMetadata.extractActorInstrumentsFrom(actorRef)
    if (instruments != null) {
      instruments.eventActorFailure(cause)

      if (instruments.actorReportSettings.connections) {
        val sender = ActorInstrumentation.getCurrentActorContext.sender()
        getSenderConnectionInstruments(sender, instruments).markActorFailure()
        getRemoteSenderNodeConnectionInstruments(sender, instruments).markActorFailure()
      }
    }
  }

  /**
   * Captured stopwatches take priority and produce a context that is later written to the wire. A
   * bare RemoteActorContext is built only for an instrumented sender, and in any other case
   * EMPTY_CONTEXT is returned.
   */
  override def remoteActorTold(actorRef: ActorRef, message: Any, sender: ActorRef): AnyRef = {
    val senderInstruments = actorMetadata.extractActorInstrumentsFrom(sender)
    val stopwatches = getStopwatches
    if (stopwatches ne Stopwatches.empty)
      new RemoteActorContextWithStopwatches(sender, actorRef, stopwatches)
    else if (senderInstruments != null)
      new RemoteActorContext(sender, actorRef)
    else EMPTY_CONTEXT
  }

  override def remoteSystemMessageSent(actorRef: ActorRef, message: akka.alias.dispatch.sysmsg.SystemMessage): AnyRef =
    EMPTY_CONTEXT

  /**
   * Only a context that carries stopwatches writes to the buffer. Every other context writes
   * nothing.
   */
  override def remoteSerializeContext(context: AnyRef, buffer: java.nio.ByteBuffer): Unit =
    context match {
      case context: RemoteActorContextWithStopwatches =>
        timekeeper.remote.suspendToBuffer(context.stopwatches, buffer)
      case _ =>
    }

  /**
   * Everything is recorded on the sender's instruments. Serialization time is recorded only when
   * the flag is on. With connections on, both the actor-level and the node-level sent connection
   * to the receiver's address are marked.
   */
  override def remoteMessageSent(message: Any, context: AnyRef, size: Int, time: Long): Unit =
    context match {
      case context: RemoteActorContext =>
        val instruments = actorMetadata.extractActorInstrumentsFrom(context.sender)
        if (instruments != null) {
          instruments.incrementRemoteSentMessages(message)
          instruments.recordRemoteSentMessageSize(message, size)

          if (remoteSerializationTimingEnabled)
            instruments.recordRemoteSerializationTime(message, time)

          instruments.remoteLargeMessageSent(context.receiver, message, size)

          if (instruments.actorReportSettings.connections) {
            val remoteAddress = context.receiver.path.address
            instruments.getRemoteSentConnectionInstruments(remoteAddress).markMessage()
            getOrUpdateSenderNodeConnectionInstruments(_address, remoteAddress).markMessage()
          }
        }
      case _ =>
    }

  /**
   * A zero length means nothing was serialized for this message, so no stopwatches are resumed.
   */
  override def remoteDeserializeContext(buffer: java.nio.ByteBuffer, length: Int): AnyRef =
    if (length > 0) timekeeper.remote.resumeFromBuffer(buffer)
    else EMPTY_CONTEXT

  /**
   * Records on the receiving actor. Connection marks use the remote sender's address.
   */
  override def remoteMessageReceived(actorRef: ActorRef, message: Any, sender: ActorRef, context: AnyRef, size: Int, time: Long): Unit = {
    val instruments = actorMetadata.extractActorInstrumentsFrom(actorRef)
    if (instruments != null) {
      instruments.incrementRemoteReceivedMessages(message)
      instruments.recordRemoteReceivedMessageSize(message, size)

      if (remoteSerializationTimingEnabled)
        instruments.recordRemoteDeserializationTime(message, time)

      instruments.remoteLargeMessageReceived(sender, message, size)

      if (instruments.actorReportSettings.connections)
        instruments.getRemoteReceivedConnectionInstruments(sender.path.address).markMessage()
    }
  }

  /**
   * The returned stopwatches are the ones remoteMessageCompleted restores.
   */
  override def remoteMessageDispatch(actorRef: ActorRef, message: Any, sender: ActorRef, toldContext: AnyRef): Stopwatches = {
    swapStopwatches(toldContext)
  }

  override def remoteMessageCompleted(actorRef: ActorRef, message: Any, sender: ActorRef, dispatchContext: AnyRef): Unit =
    setStopwatches(dispatchContext)

  /**
   * Null addresses become UnknownAddress, so a quarantine is still recorded under a usable key.
   */
  override def remoteNodeQuarantined(selfAddressValue: Address, remoteAddressValue: Address, uid: Long, reason: String): Unit = {
    if (failureDetectorMetricsEnabled) {
      val selfAddress = safeAddress(selfAddressValue)
      val remoteAddress = safeAddress(remoteAddressValue)

      getOrUpdateRemoteInstruments(selfAddress, remoteAddress).quarantined(remoteAddress, uid, reason)
    }
  }

  /**
   * Phi is stored per remote node, while the threshold is stored once per self node and
   * overwritten on every reading.
   */
  override def remotePhiAccrualValue(selfAddressValue: Address, remoteAddressValue: Address, phiAccrualValue: Double, thresholdValue: Double): Unit = {
    if (failureDetectorMetricsEnabled) {
      val selfAddress = safeAddress(selfAddressValue)
      val remoteAddress = safeAddress(remoteAddressValue)

      val selfInstruments = getOrUpdateSelfInstruments(selfAddress)
      val remoteInstruments = selfInstruments.getOrUpdateRemoteInstruments(remoteAddress)

      // positive infinity is recorded as MaxPhiValue
      if (phiAccrualValue == Double.PositiveInfinity)
        remoteInstruments.setPhiAccrualValue(MaxPhiValue)
      else remoteInstruments.setPhiAccrualValue(phiAccrualValue)

      selfInstruments.setPhiAccrualThresholdValue(thresholdValue)
    }
  }

  /**
   * Seeds both maps from the full snapshot. Node counts start from it: with 5 members and 1
   * unreachable, reachable grows by 4 and unreachable by 1. When status reporting is on with a
   * positive interval, a repeating report is scheduled from this snapshot onward.
   */
  override def clusterCurrentState(system: ActorSystem, selfAddress: Address, members: util.Map[UniqueAddress, String], unreachable: util.Set[Address], leader: Address): Unit = {

    if (clusterNodeMetricsEnabled || clusterNodeStatusEnabled) {
      members.entrySet().forEach((current) ⇒ {
        clusterNodeReachabilityMap.put(current.getKey.address, "ReachableMember")
        clusterNodeStatusMap.put(current.getKey, current.getValue)
      })

      unreachable.forEach((address) ⇒
        clusterNodeReachabilityMap.put(address, "UnreachableMember"))
    }

    if (clusterNodeMetricsEnabled) {
      getOrUpdateSelfInstruments(selfAddress).incrementReachableNodes(members.size - unreachable.size)
      getOrUpdateSelfInstruments(selfAddress).incrementUnreachableNodes(unreachable.size)
    }

    if (clusterMemberEventEnabled) {
      // Member addresses are collected into a Java set without their uids, so two incarnations at
      // the same address count once.
      val set = members.keySet().stream().map[Address]((uniqueAddress) => uniqueAddress.address).collect(java.util.stream.Collectors.toSet[Address]())
      getOrUpdateSelfInstruments(selfAddress).clusterCurrentEvent(set, unreachable, leader)
    }

    // report the cluster node status periodically
    if (clusterNodeStatusEnabled && clusterNodeStatusInterval.toMillis > 0) {
      Deprecated.schedule(
        system,
        clusterNodeStatusInterval,
        clusterNodeStatusInterval,
        new Runnable {
          override def run(): Unit = reportPeriodicClusterNodeStatus(selfAddress)
        })
    }
  }

  /**
   * Domain events are recorded on the remote-node instruments of the remote address, with null
   * addresses replaced by UnknownAddress.
   */
  override def clusterDomainEvent(selfAddressValue: Address, remoteAddressValue: Address, event: String, role: String): Unit = {
    if (clusterDomainEventEnabled) {
      val selfAddress = safeAddress(selfAddressValue)
      val remoteAddress = safeAddress(remoteAddressValue)

      getOrUpdateRemoteInstruments(selfAddress, remoteAddress).domainEvent(selfAddress, remoteAddress, event, role)
    }
  }

  override def clusterMemberEvent(selfAddressValue: Address, remoteUniqueAddressValue: UniqueAddress,
                                  event: String, version: Long, memberStatus: String, previousMemberStatus: String): Unit = {
    val remoteAddressValue = remoteUniqueAddressValue.address

    // The event is written before the node metrics below drop a removed or unreachable node's
    // instruments, so that writing it does not build them anew.
    if (clusterMemberEventEnabled) {
      val selfAddress = safeAddress(selfAddressValue)
      val remoteAddress = safeAddress(remoteAddressValue)

      getOrUpdateRemoteInstruments(selfAddress, remoteAddress).memberEvent(selfAddress, remoteUniqueAddressValue,
        event, version, memberStatus, previousMemberStatus)
    }

    if (clusterNodeMetricsEnabled) {
      event match {
        // A node that was unreachable and then becomes reachable gets reachable +1 and unreachable
        // −1. A second ReachableMember for an already reachable node changes nothing. Unlike the
        // member event above, these branches use the raw self address.
        case "MemberJoined" | "MemberUp" | "MemberWeaklyUp" | "ReachableMember" =>
          val selfNodeInstruments = getOrUpdateSelfInstruments(selfAddressValue)
          val previousState = clusterNodeReachabilityMap.getOrElse(remoteAddressValue, null)
          if (previousState != "ReachableMember") {
            selfNodeInstruments.incrementReachableNodes()
          }
          if (previousState == "UnreachableMember") {
            selfNodeInstruments.decrementUnreachableNodes(remoteAddressValue)
          }
          clusterNodeReachabilityMap.put(remoteAddressValue, "ReachableMember")
        // A node removed while reachable lowers the reachable count. Otherwise the unreachable
        // count is lowered, including for a node never seen, and the node is then forgotten.
        case "MemberRemoved" =>
          val selfNodeInstruments = getOrUpdateSelfInstruments(selfAddressValue)
          val previousState = clusterNodeReachabilityMap.getOrElse(remoteAddressValue, null)
          if (previousState == "ReachableMember") {
            selfNodeInstruments.decrementReachableNodes(remoteAddressValue)
          } else {
            // UnreachableMember or not previously seen
            selfNodeInstruments.decrementUnreachableNodes(remoteAddressValue)
          }
          clusterNodeReachabilityMap.remove(remoteAddressValue)
        // Mirror of the reachable case: counts change only when the stored state differs, and the
        // state is updated afterwards.
        case "UnreachableMember" =>
          val selfNodeInstruments = getOrUpdateSelfInstruments(selfAddressValue)
          val previousState = clusterNodeReachabilityMap.getOrElse(remoteAddressValue, null)
          if (previousState != "UnreachableMember") {
            selfNodeInstruments.incrementUnreachableNodes()
          }
          if (previousState == "ReachableMember") {
            selfNodeInstruments.decrementReachableNodes(remoteAddressValue)
          }
          clusterNodeReachabilityMap.put(remoteAddressValue, "UnreachableMember")
        case _ =>
      }
    }
    // Maps event names to status strings. When node metrics are off, this branch keeps the
    // reachability map current itself, so the periodic report still lists unreachable nodes.
    if (clusterNodeStatusEnabled) {
      event match {
        case "MemberJoined" =>
          clusterNodeStatusMap.put(remoteUniqueAddressValue, "Joining")
        case "MemberWeaklyUp" =>
          clusterNodeStatusMap.put(remoteUniqueAddressValue, "WeaklyUp")
        case "MemberUp" =>
          clusterNodeStatusMap.put(remoteUniqueAddressValue, "Up")
        case "MemberLeft" =>
          clusterNodeStatusMap.put(remoteUniqueAddressValue, "Leaving")
        case "MemberDowned" =>
          clusterNodeStatusMap.put(remoteUniqueAddressValue, "Down")
        case "MemberExited" =>
          clusterNodeStatusMap.put(remoteUniqueAddressValue, "Exiting")
        case "MemberRemoved" =>
          clusterNodeStatusMap.remove(remoteUniqueAddressValue)
          if (!clusterNodeMetricsEnabled) {
            clusterNodeReachabilityMap.remove(remoteAddressValue)
          }
        case "UnreachableMember" =>
          if (!clusterNodeMetricsEnabled) {
            clusterNodeReachabilityMap.put(remoteAddressValue, "UnreachableMember")
          }
        case "ReachableMember" =>
          if (!clusterNodeMetricsEnabled) {
            clusterNodeReachabilityMap.put(remoteAddressValue, "ReachableMember")
          }
        case _ =>
      }
    }
  }

  /**
   * Forwards the decision and both node sets only when split-brain resolver events are turned on.
   */
  override def splitBrainResolverDecision(selfAddress: Address, decision: String, nodes: util.Set[Address], unreachableNodes: util.Set[Address]): Unit = {
    if (splitBrainResolverEventsEnabled)
      getOrUpdateSelfInstruments(selfAddress).splitBrainResolverEvent(selfAddress, decision, nodes, unreachableNodes)
  }

  /**
   * Null self addresses become UnknownAddress before the singleton event is recorded.
   */
  override def clusterSingletonEvent(selfAddressValue: Address, event: String, singletonActorClass: String, singletonActorName: String): Unit = {
    if (clusterSingletonEventEnabled) {
      val selfAddress = safeAddress(selfAddressValue)
      getOrUpdateSelfInstruments(selfAddress).clusterSingletonEvent(selfAddress, event, singletonActorClass, singletonActorName)
    }
  }

  /**
   * Besides the started event, shard-region instruments are registered under the type name with
   * the region actor's class. The message and shard hooks below look them up by that name.
   */
  override def shardRegionStarted(selfAddress: Address, shardRegionActor: ActorRef, typeName: String, isProxyRegion: Boolean): Unit = {
    if (clusterShardRegionInfoEnabled) {
      if (isProxyRegion) {
        getOrUpdateSelfInstruments(selfAddress).shardRegionProxyStarted(shardRegionActor, selfAddress, typeName)
      } else {
        getOrUpdateSelfInstruments(selfAddress).shardRegionStarted(shardRegionActor, selfAddress, typeName)
      }
      getOrUpdateSelfInstruments(selfAddress).getOrUpdateShardRegionInstruments(selfAddress, shardRegionActor, metadata.actorClass(shardRegionActor), typeName)
    }
  }

  override def shardRegionStopped(selfAddress: Address, shardRegionActor: ActorRef, typeName: String, isProxyRegion: Boolean): Unit = {
    if (clusterShardRegionInfoEnabled) {
      if (isProxyRegion) {
        getOrUpdateSelfInstruments(selfAddress).shardRegionProxyStopped(shardRegionActor, selfAddress, typeName)
      } else {
        getOrUpdateSelfInstruments(selfAddress).shardRegionStopped(shardRegionActor, selfAddress, typeName)
      }
    }
  }

  /**
   * Delivered messages are counted only for a region whose instruments were registered at start.
   * An unknown name is ignored instead of creating instruments.
   */
  override def shardRegionMessageDelivered(selfAddress: Address, actorRef: ActorRef, shardRegionName: String): Unit = {
    if (clusterShardRegionInfoEnabled) {
      val shardRegionInstruments = getOrUpdateSelfInstruments(selfAddress).getShardRegionInstruments(shardRegionName)
      if (shardRegionInstruments != null) shardRegionInstruments.incrementShardRegionDeliveredMessages()
    }
  }

  /**
   * Controlled by the member-events flag, not by a flag of its own.
   */
  override def clusterNodeUnableToJoin(selfAddress: Address, seedNodes: java.util.Set[Address], attempt: Int): Unit = {
    if (clusterMemberEventEnabled) {
      getOrUpdateSelfInstruments(selfAddress).nodeUnableToJoinEvent(seedNodes, attempt)
    }
  }

  /**
   * Shards are added only to a registered region and only when the shard actor is present.
   */
  override def shardRetrieved(selfAddress: Address, typeName: String, shardActor: ActorRef, shardId: String): Unit = {
    if (clusterShardRegionInfoEnabled) {
      val shardRegionInstruments = getOrUpdateSelfInstruments(selfAddress).getShardRegionInstruments(typeName)
      if (shardRegionInstruments != null && shardActor != null) shardRegionInstruments.addShard(shardActor, shardId)
    }

  }

  /**
   * Stopped shards are removed by id from their region. Unknown regions are ignored.
   */
  override def shardStopped(selfAddress: Address, typeName: String, shardId: String): Unit = {
    if (clusterShardRegionInfoEnabled) {
      val shardRegionInstruments = getOrUpdateSelfInstruments(selfAddress).getShardRegionInstruments(typeName)
      if (shardRegionInstruments != null) shardRegionInstruments.removeShard(shardId)
    }
  }

  /**
   * Creates the shard's instruments on its first update, then sets the entity count as an absolute
   * value.
   */
  override def shardEntityUpdates(selfAddress: Address, shardActorRef: ActorRef, typeName: String, shardId: String, shardEntityCount: Long): Unit = {
    if (clusterShardRegionInfoEnabled) {
      val shardRegionInstruments = getOrUpdateSelfInstruments(selfAddress).getShardRegionInstruments(typeName)
      if (shardRegionInstruments != null) shardRegionInstruments.getOrUpdateShardInstruments(shardActorRef, shardId).setShardEntityCountValue(shardEntityCount)
    }
  }

  // internal
  private def reportPeriodicClusterNodeStatus(selfAddress: Address): Unit = {
    // Builds a snapshot of every unreachable address as a formatted string and one map per known
    // member with its address, uid and status. The snapshot is then handed to the self-node
    // instruments.
    val members = new util.HashSet[util.Map[String, Object]](clusterNodeStatusMap.size)
    val unreachable = new util.HashSet[String]

    clusterNodeReachabilityMap.foreach {
      case (address, reachability) ⇒
        if (reachability == "UnreachableMember")
          unreachable.add(akkaMeta.SelfNodeIdentity.addressFormatter(address))
    }

    clusterNodeStatusMap.foreach {
      case (address, status) ⇒
        val nodeMap = new util.HashMap[String, Object]()
        nodeMap.put("member-address", akkaMeta.SelfNodeIdentity.addressFormatter(address.address))
        // The uid is boxed because the map holds Object values.
        nodeMap.put("member-uid", long2Long(address.uid))
        nodeMap.put("member-status", status)
        members.add(nodeMap)
    }

    getOrUpdateSelfInstruments(selfAddress).clusterNodeStatus(members, unreachable)
  }

  /**
   * Remote-node instruments are created under the self node's instruments, so destroying the self
   * node in systemShutdown covers them too.
   */
  private def getOrUpdateRemoteInstruments(selfAddress: Address, remoteAddress: Address): RemoteNodeInstruments = {
    getOrUpdateSelfInstruments(selfAddress).getOrUpdateRemoteInstruments(remoteAddress)
  }

  private def getOrUpdateSenderNodeConnectionInstruments(selfAddress: Address, remoteAddress: Address): ConnectionInstruments = {
    getOrUpdateSelfInstruments(selfAddress).getOrUpdateSenderConnectionInstruments(remoteAddress)
  }

  private def getOrUpdateReceiverNodeConnectionInstruments(selfAddress: Address, remoteAddress: Address): ConnectionInstruments = {
    getOrUpdateSelfInstruments(selfAddress).getOrUpdateReceiverConnectionInstruments(remoteAddress)
  }

  /**
   * Builds the identity and instruments only when the address is new. Every self-node lookup in
   * this class goes through here.
   */
  private def getOrUpdateSelfInstruments(selfAddress: Address): SelfNodeInstruments = {
    nodeInstruments.getOrElseUpdate(selfAddress, {
      val selfNodeIdentity = akkaMeta.SelfNodeIdentity(selfAddress)
      SelfNodeInstruments(akkaMeta, selfNodeIdentity, backends)
    })
  }

  /**
   * Replaces null with UnknownAddress and returns any other address unchanged.
   */
  private def safeAddress(address: Address) =
    if (address != null) address else UnknownAddress

  // fixed identifier of this remote instrumentation
  override def remoteIdentifier(): Int = 314594694

}

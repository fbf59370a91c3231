/*
 * Keeps the metrics and events for one monitored actor and updates them as the actor's messages
 * are queued, stashed, processed, sent and received remotely. ActorMetricsAndEvents declares the
 * set of instruments. Its Creator builds a new instrument from the factories on every access, and
 * ActorInstruments reads each one once into a val, either from a new Creator or from another
 * ActorInstruments, so instances built from one another share those objects. Mailbox and stash
 * lengths are kept per instance in atomic counters and recorded together with their change. A
 * threshold of zero or less turns off the matching limit event. Connection instruments are cached
 * in TrieMaps only when connection reporting is on, and destroy releases everything.
 */
package cinnamon.akka

import akka.actor.{ ActorRef, Address }
import akka.event.Logging
import cinnamon.metric.{ MultiDimMetric, SampledRecorder }
import cinnamon.time.Timestamp
import com.calvotor.cinnamon.backend.Backends
import com.calvotor.cinnamon.event.{ Event, EventFactory }
import com.calvotor.cinnamon.meta.Identity
import java.util.concurrent.atomic.AtomicInteger
import com.calvotor.cinnamon.metric.{ Counter, Metric, Recorder, Rate }
import com.calvotor.cinnamon.metric.MetricFactory
import scala.collection.concurrent.TrieMap

/**
 * INTERNAL API. Instruments used internally by Cinnamon per monitored actor.
 */
final class ActorInstruments(
  val akkaMeta:          AkkaMeta,
  val actorRef:          ActorRef,
  val metricFactory:     MetricFactory,
  val eventFactory:      EventFactory,
  val actorReportSettings: ActorReportSettings,
  val connectionIdentity: Identity,
  val backends:          Backends,
  amae: ActorMetricsAndEvents) extends ActorMetricsAndEvents with CinnamonInstruments {

  import akkaMeta._

  /**
   * Builds a new Creator from the same arguments, so every instrument val below comes from the
   * factories once. The current time is passed in and becomes the start time of the sampled size
   * recorders.
   */
  def this(
    akkaMeta:           AkkaMeta,
    actorRef:           ActorRef,
    metricFactory:      MetricFactory,
    eventFactory:       EventFactory,
    actorReportSettings: ActorReportSettings,
    connectionIdentity: Identity,
    backends:           Backends) {

    this(
      akkaMeta, actorRef, metricFactory, eventFactory, actorReportSettings, connectionIdentity,
      backends, new ActorMetricsAndEvents.Creator(connectionIdentity, akkaMeta, metricFactory,
        eventFactory, backends, actorReportSettings, Timestamp.now))
  }

  /**
   * Builds instruments for another actor ref and passes ai as the source. Counters, events, rates,
   * mailbox time, message metrics and connection maps are therefore the same objects as ai's. The
   * size recorders are duplicates of ai's, and the size counters start again at zero.
   */
  def this(ai: ActorInstruments, actorRef: ActorRef) =
    this(ai.akkaMeta, actorRef, ai.metricFactory, ai.eventFactory,
      ai.actorReportSettings, ai.connectionIdentity, ai.backends, ai)

  /**
   * Counts are local to this instance even when the recorders come from another one. Each call
   * below changes the counter atomically before it records, so concurrent callers each record a
   * distinct size.
   */
  private val _mailboxSize = new AtomicInteger(0)
  private val _stashSize = new AtomicInteger(0)

  // Actor metrics

  override val runningActors: Counter = amae.runningActors
  /**
   * Each instrument is read from amae only once, because the Creator's members would create a new
   * instrument on every call. The two size recorders are duplicates of the source's recorders,
   * unlike the other fields.
   */
  override val mailboxSize: SampledRecorder = amae.mailboxSize.duplicate
  override val stashSize: SampledRecorder = amae.stashSize.duplicate
  override val mailboxTime: Recorder = amae.mailboxTime
  override val droppedMessages: Rate = amae.droppedMessages

  def incrementRunningActors(): Unit = runningActors.increment()
  def decrementRunningActors(): Unit = runningActors.decrement()

  /**
   * Records the new size with a change of +1. Example: with a threshold of 100, the enqueue that
   * makes the size 100 fires the event, and so does every later enqueue while the size stays at or
   * above 100. With a threshold of 0, the event never fires.
   */
  def incrementMailboxSize(message: Any, now: Long): Unit = {
    val size = _mailboxSize.incrementAndGet()
    mailboxSize.record(size, now, 1)
    if (actorReportSettings.mailboxSizeThreshold > 0 &&
      size >= actorReportSettings.mailboxSizeThreshold) {
      mailboxSizeLimit.fire(EventData("actor-ref" -> actorRef, "message" -> message,
        "size" -> size, "limit" -> actorReportSettings.mailboxSizeThreshold))
    }
  }

  /**
   * The message is not used. The size after the decrement is recorded with a change of -1.
   */
  def decrementMailboxSize(message: Any, now: Long): Unit = {
    mailboxSize.record(_mailboxSize.decrementAndGet(), now, -1)
  }

  /**
   * Empties the counter in one atomic step and returns what it held. Example: with 5 queued, it
   * records 0 with a change of -5 and returns 5. When the counter is already 0, nothing is
   * recorded and it returns 0.
   */
  def clearMailboxSize(now: Long): Int = {
    val size = _mailboxSize.getAndSet(0)
    if (size != 0) mailboxSize.record(0, now, -size)
    size
  }

  /**
   * Marks the rate by n, which is 1 by default, so a batch of drops can be counted in one call.
   */
  def incrementDroppedMessages(n: Long = 1): Unit = droppedMessages.mark(n)

  /**
   * Same pattern as incrementMailboxSize, but it uses the stash counter, the stash threshold and
   * the stash limit event.
   */
  def incrementStashSize(message: Any, now: Long): Unit = {
    val size = _stashSize.incrementAndGet()
    stashSize.record(size, now, 1)
    if (actorReportSettings.stashSizeThreshold > 0 &&
      size >= actorReportSettings.stashSizeThreshold) {
      stashSizeLimit.fire(EventData("actor-ref" -> actorRef, "message" -> message,
        "size" -> size, "limit" -> actorReportSettings.stashSizeThreshold))
    }
  }

  /**
   * Records the size after the decrement with a change of -1. Unlike the mailbox version, it takes
   * no message.
   */
  def decrementStashSize(now: Long): Unit = {
    stashSize.record(_stashSize.decrementAndGet(), now, -1)
  }

  /**
   * getAndAdd returns the value from before the subtraction, so prevSize - size is the new count.
   * Example: with 7 stashed and size 3, the counter becomes 4 and 4 is recorded with a change of
   * -3.
   */
  def resetStashSize(now: Long, size: Int): Unit = {
    val prevSize = _stashSize.getAndAdd(-size)
    stashSize.record(prevSize - size, now, -size)
  }

  /**
   * @param message current message for which the time in the mailbox is recorded
   * @param nanos time unit is nanoseconds
   */
  def updateMailboxTime(message: Any, nanos: Long): Unit = {
    // Every sample is recorded whatever the threshold. The event fires only when the threshold is
    // positive and nanos reaches it (>=).
    mailboxTime.record(nanos)
    if (actorReportSettings.mailboxTimeNanosThreshold > 0 &&
      nanos >= actorReportSettings.mailboxTimeNanosThreshold) {
      mailboxTimeLimit.fire(EventData("actor-ref" -> actorRef, "message" -> message,
        "nanos" -> nanos, "threshold-nanos" -> actorReportSettings.mailboxTimeNanosThreshold))
    }
  }

  override val mailboxSizeLimit: Event = amae.mailboxSizeLimit
  override val stashSizeLimit: Event = amae.stashSizeLimit
  override val mailboxTimeLimit: Event = amae.mailboxTimeLimit
  override val processingTimeLimit: Event = amae.processingTimeLimit
  override val logError: Event = amae.logError
  override val logWarning: Event = amae.logWarning
  override val unhandledMessage: Event = amae.unhandledMessage
  override val deadLetter: Event = amae.deadLetter
  override val actorFailure: Event = amae.actorFailure

  /**
   * @param message current message for which the processing time is recorded
   * @param nanos time unit is nanoseconds
   */
  def updateProcessingTime(message: Any, nanos: Long): Unit = {
    // Looks up the metrics for the message's runtime class. Depending on the Creator's settings,
    // that is either a per-class metric or the single metric built with a null type. The threshold
    // check works like the one for mailbox time.
    messageMetrics.get(message.getClass).processingTime.record(nanos)
    if (actorReportSettings.processingTimeNanosThreshold > 0 &&
      nanos >= actorReportSettings.processingTimeNanosThreshold) {
      processingTimeLimit.fire(EventData("actor-ref" -> actorRef, "message" -> message,
        "nanos" -> nanos, "threshold-nanos" -> actorReportSettings.processingTimeNanosThreshold))
    }
  }

  /**
   * Sent, processed and the remote counts all follow one pattern: find the message's metrics by
   * runtime class, then mark or record the value.
   */
  def incrementProcessedMessages(message: Any): Unit =
    messageMetrics.get(message.getClass).processedMessages.mark()

  def incrementSentMessages(message: Any): Unit =
    messageMetrics.get(message.getClass).sentMessages.mark()

  /**
   * Gets or creates the connection instruments towards the receiving actor.
   */
  def getActorConnectionInstruments(receiverInstruments: ActorInstruments): ConnectionInstruments =
    // When connection reporting is off, it returns ConnectionInstruments.NONE without touching the
    // map, which is null in that case. Otherwise, the first call for a receiver identity creates
    // connection instruments from this actor's identity to the receiver's, and later calls return
    // the cached entry.
    if (actorReportSettings.connections) {
      val receiverIdentity = receiverInstruments.connectionIdentity
      _connectionActorMap.getOrElseUpdate(receiverIdentity,
        new ConnectionInstruments.ConnectionWithFailureInstruments(backends, akkaMeta,
          ConnectionIdentity(connectionIdentity, receiverIdentity), ActorDescriptor.SentMessages))
    } else ConnectionInstruments.NONE

  /**
   * Shared with every instance built from the same source, so per-type counts from all those actor
   * refs land in the same metrics.
   */
  override val messageMetrics: MultiDimMetric[Class[_], ActorMessageMetrics] = amae.messageMetrics

  // Actor Events

  def eventUnhandled(message: Any, sender: ActorRef): Unit = {
    // Each event helper fires unconditionally, with this instance's actorRef and the given values
    // as event data.
    unhandledMessage.fire(EventData("actor-ref" -> actorRef, "message" -> message, "sender" -> sender))
  }

  def eventDeadLetter(recipient: ActorRef, message: Any): Unit = {
    deadLetter.fire(EventData("recipient" -> recipient, "message" -> message, "actor-ref" -> actorRef))
  }

  def eventLogWarning(warning: Logging.Warning): Unit = {
    logWarning.fire(EventData("actor-ref" -> actorRef, "warning" -> warning))
  }

  def eventLogError(error: Logging.Error): Unit = {
    logError.fire(EventData("actor-ref" -> actorRef, "error" -> error))
  }

  def eventActorFailure(cause: Throwable): Unit = {
    actorFailure.fire(EventData("actor-ref" -> actorRef, "cause" -> cause))
  }

  // Remote actor metrics

  override val remoteLargeMessageSent: Event = amae.remoteLargeMessageSent
  override val remoteLargeMessageReceived: Event = amae.remoteLargeMessageReceived

  /**
   * These maps are shared with the source instance and are null when connection reporting is off.
   * That is why each getter and destroy check the connections setting before using them.
   */
  override val _connectionActorMap: TrieMap[Identity, ConnectionInstruments] = amae._connectionActorMap
  override val _connectionSenderAddressMap: TrieMap[Address, ConnectionInstruments] = amae._connectionSenderAddressMap
  override val _connectionReceiverAddressMap: TrieMap[Address, ConnectionInstruments] = amae._connectionReceiverAddressMap

  def incrementRemoteSentMessages(message: Any): Unit =
    messageMetrics.get(message.getClass).remoteSentMessages.mark()

  /**
   * The cache is keyed by remote address, and the identity pairs that address with this actor's
   * identity. The sending side uses the variant without failure instruments, while the receiving
   * side and local connections use the one with failure instruments.
   */
  def getRemoteSentConnectionInstruments(address: Address): ConnectionInstruments = {
    if (actorReportSettings.connections) _connectionSenderAddressMap.getOrElseUpdate(address, {
      val senderIdentity = RemoteNodeIdentity(address, connectionIdentity)
      new ConnectionInstruments.ConnectionWithoutFailureInstruments(backends, senderIdentity, ActorDescriptor.RemoteSentMessages)
    }) else ConnectionInstruments.NONE
  }

  def recordRemoteSentMessageSize(message: Any, size: Long): Unit =
    messageMetrics.get(message.getClass).remoteSentMessageSize.record(size)

  def recordRemoteSerializationTime(message: Any, time: Long): Unit =
    messageMetrics.get(message.getClass).remoteSerializationTime.record(time)

  /**
   * The comparison is strict (>), unlike the >= used for the mailbox and stash limits. Example:
   * with a threshold of 1000, a size of 1000 fires nothing and 1001 fires. The event carries the
   * message class, not the message.
   */
  def remoteLargeMessageSent(recipient: ActorRef, message: Any, size: Int): Unit = {
    val threshold = actorReportSettings.remoteMessageSizeThreshold
    if (threshold > 0 && size > threshold) {
      remoteLargeMessageSent.fire(EventData("recipient" -> recipient, "message-class" -> message.getClass,
        "actor-ref" -> actorRef, "size" -> size))
    }
  }

  def incrementRemoteReceivedMessages(message: Any): Unit =
    messageMetrics.get(message.getClass).remoteReceivedMessages.mark()

  /**
   * Same caching as the sending side, keyed by the sender's address, but it builds the variant
   * with failure instruments and also passes akkaMeta.
   */
  def getRemoteReceivedConnectionInstruments(address: Address): ConnectionInstruments = {
    if (actorReportSettings.connections) _connectionReceiverAddressMap.getOrElseUpdate(address, {
      val senderIdentity = RemoteNodeIdentity(address, connectionIdentity)
      new ConnectionInstruments.ConnectionWithFailureInstruments(backends, akkaMeta, senderIdentity, ActorDescriptor.RemoteReceivedMessages)
    }) else ConnectionInstruments.NONE
  }

  def recordRemoteReceivedMessageSize(message: Any, size: Long): Unit =
    messageMetrics.get(message.getClass).remoteReceivedMessageSize.record(size)

  def recordRemoteDeserializationTime(message: Any, time: Long): Unit =
    messageMetrics.get(message.getClass).remoteDeserializationTime.record(time)

  /**
   * Same strict size check as remoteLargeMessageSent. The sender ref takes the recipient's place
   * in the event data.
   */
  def remoteLargeMessageReceived(sender: ActorRef, message: Any, size: Int): Unit = {
    val threshold = actorReportSettings.remoteMessageSizeThreshold
    if (threshold > 0 && size > threshold) {
      remoteLargeMessageReceived.fire(EventData("sender" -> sender, "message-class" -> message.getClass,
        "actor-ref" -> actorRef, "size" -> size))
    }
  }

  // Management

  override def destroy(): Unit = {
    // This destroys every metric and event, including those that were shared with an instance
    // built from this one; the backend keeps those of an identity that is not destroyable.
    runningActors.destroy()
    // The duplicated size recorders of an instance built from another are destroyed here as well.
    mailboxSize.destroy()
    stashSize.destroy()
    mailboxTime.destroy()
    droppedMessages.destroy()
    mailboxSizeLimit.destroy()
    stashSizeLimit.destroy()
    mailboxTimeLimit.destroy()
    processingTimeLimit.destroy()
    logError.destroy()
    logWarning.destroy()
    unhandledMessage.destroy()
    deadLetter.destroy()
    actorFailure.destroy()
    remoteLargeMessageSent.destroy()
    remoteLargeMessageReceived.destroy()
    // Only when the maps exist and the identity is destroyable are their entries destroyed and the
    // maps cleared. Otherwise the cached connection instruments remain.
    if (actorReportSettings.connections && connectionIdentity.isDestroyable) {
      _connectionActorMap.foreach { case (_, metrics) => metrics.destroy() }
      _connectionActorMap.clear()
      _connectionSenderAddressMap.foreach { case (_, metrics) => metrics.destroy() }
      _connectionSenderAddressMap.clear()
      _connectionReceiverAddressMap.foreach { case (_, metrics) => metrics.destroy() }
      _connectionReceiverAddressMap.clear()
    }
    // Destroyed unconditionally, as the last step.
    messageMetrics.destroy()
  }
}

/** INTERNAL API */
abstract class ActorMetricsAndEvents {
  /**
   * ActorInstruments implements these members as vals read once at construction. Creator
   * implements them as defs that build new objects on every call.
   */
  def runningActors: Counter
  def mailboxSize: SampledRecorder
  def stashSize: SampledRecorder
  def mailboxTime: Recorder
  def droppedMessages: Rate
  def mailboxSizeLimit: Event
  def stashSizeLimit: Event
  def mailboxTimeLimit: Event
  def processingTimeLimit: Event
  def logError: Event
  def logWarning: Event
  def unhandledMessage: Event
  def deadLetter: Event
  def actorFailure: Event
  def remoteLargeMessageSent: Event
  def remoteLargeMessageReceived: Event
  def _connectionActorMap: TrieMap[Identity, ConnectionInstruments]
  def _connectionSenderAddressMap: TrieMap[Address, ConnectionInstruments]
  def _connectionReceiverAddressMap: TrieMap[Address, ConnectionInstruments]
  def messageMetrics: MultiDimMetric[Class[_], ActorMessageMetrics]
}

/**
 * Holds the Creator, the source of instruments for a newly instrumented actor.
 */
object ActorMetricsAndEvents {

  /**
   * Creates fresh metrics and events on every access.
   */
  class Creator(
    private val actorIdentity:       Identity,
    private val akkaMeta:            AkkaMeta,
    private val metricFactory:       MetricFactory,
    private val eventFactory:        EventFactory,
    private val metricBackend:       Backends,
    private val actorReportSettings: ActorReportSettings,
    private val createTimestamp:     Long) extends ActorMetricsAndEvents {

    /**
     * Each call returns a new counter from the factory, so a caller that reads it twice gets two
     * distinct counters.
     */
    override def runningActors: Counter =
      metricFactory.createCounter(akkaMeta.ActorDescriptor.RunningActors)

    /**
     * Wraps a new recorder in a SampledRecorder that uses the configured sampling period and
     * backfill setting. The creation timestamp is its start time, so a duplicate made later still
     * refers to that start.
     */
    override def mailboxSize: SampledRecorder =
      new SampledRecorder(metricFactory.createRecorder(akkaMeta.ActorDescriptor.MailboxSize),
        actorReportSettings.mailboxSizeSamplingPeriod, createTimestamp,
        actorReportSettings.mailboxSizeSamplingBackfill)

    override def stashSize: SampledRecorder =
      new SampledRecorder(metricFactory.createRecorder(akkaMeta.ActorDescriptor.StashSize),
        actorReportSettings.stashSizeSamplingPeriod, createTimestamp,
        actorReportSettings.stashSizeSamplingBackfill)

    override def mailboxTime: Recorder =
      metricFactory.createRecorder(akkaMeta.ActorDescriptor.MailboxTime)

    override def droppedMessages: Rate =
      metricFactory.createRate(akkaMeta.ActorDescriptor.DroppedMessages)

    override def mailboxSizeLimit: Event =
      eventFactory.createWarning(akkaMeta.ActorDescriptor.MailboxSizeLimit)

    override def stashSizeLimit: Event =
      eventFactory.createWarning(akkaMeta.ActorDescriptor.StashSizeLimit)

    override def mailboxTimeLimit: Event =
      eventFactory.createWarning(akkaMeta.ActorDescriptor.MailboxTimeLimit)

    override def processingTimeLimit: Event =
      eventFactory.createWarning(akkaMeta.ActorDescriptor.ProcessingTimeLimit)

    override def logError: Event =
      eventFactory.createError(akkaMeta.ActorDescriptor.LogError)

    override def logWarning: Event =
      eventFactory.createWarning(akkaMeta.ActorDescriptor.LogWarning)

    override def unhandledMessage: Event =
      eventFactory.createWarning(akkaMeta.ActorDescriptor.UnhandledMessage)

    override def deadLetter: Event =
      eventFactory.createWarning(akkaMeta.ActorDescriptor.DeadLetter)

    override def actorFailure: Event =
      eventFactory.createError(akkaMeta.ActorDescriptor.ActorFailure)

    override def remoteLargeMessageSent: Event =
      eventFactory.createWarning(akkaMeta.ActorDescriptor.RemoteLargeMessageSent)

    override def remoteLargeMessageReceived: Event =
      eventFactory.createWarning(akkaMeta.ActorDescriptor.RemoteLargeMessageReceived)

    // connection maps only exist when connections are reported
    override def _connectionActorMap: TrieMap[Identity, ConnectionInstruments] =
      // Returns a new empty map when connections are reported and null otherwise. Users of these
      // maps must check the connections setting first.
      if (actorReportSettings.connections) TrieMap.empty else null

    override def _connectionSenderAddressMap: TrieMap[Address, ConnectionInstruments] =
      if (actorReportSettings.connections) TrieMap.empty else null

    override def _connectionReceiverAddressMap: TrieMap[Address, ConnectionInstruments] =
      if (actorReportSettings.connections) TrieMap.empty else null

    /**
     * Per-class metrics are used only when message-type reporting is on and the factory is not
     * MetricFactory.NONE. Impl is given createMetric to build the metrics for a class key.
     * Otherwise, one ActorMessageMetrics with a null message type is created.
     */
    override def messageMetrics: MultiDimMetric[Class[_], ActorMessageMetrics] = {
      def create(messageType: Class[_]): ActorMessageMetrics =
        new ActorMessageMetrics(actorIdentity, akkaMeta, metricBackend, messageType)

      if (actorReportSettings.messageType && (metricFactory ne MetricFactory.NONE))
        new MultiDimMetric.Impl[Class[_], ActorMessageMetrics] {
          def createMetric(key: Class[_]): ActorMessageMetrics = create(key)
        }
      else MultiDimMetric.single(create(null))
    }
  }
}

/** INTERNAL API */
final class ActorMessageMetrics(
  actorIdentity:  Identity,
  akkaMeta:       AkkaMeta,
  metricBackend:  Backends,
  messageType: Class[_]) extends Metric {
  import akkaMeta._

  /**
   * Combines the actor's identity with the message class, which is null when per-type metrics are
   * off.
   */
  private val identity = MessageIdentity(actorIdentity, messageType)

  /**
   * Metrics come from the backend for this message identity, not from the actor's own metric
   * factory.
   */
  private val metricFactory = metricBackend.metricsFor(identity)

  val processedMessages: Rate = metricFactory.createRate(ActorDescriptor.ProcessedMessages)
  val processingTime: Recorder = metricFactory.createRecorder(ActorDescriptor.ProcessingTime)
  val sentMessages: Rate = metricFactory.createRate(ActorDescriptor.SentMessages)
  val remoteSentMessages: Rate = metricFactory.createRate(ActorDescriptor.RemoteSentMessages)
  val remoteSentMessageSize: Recorder = metricFactory.createRecorder(ActorDescriptor.RemoteSentMessageSize)
  val remoteSerializationTime: Recorder = metricFactory.createRecorder(ActorDescriptor.RemoteSerializationTime)
  val remoteReceivedMessages: Rate = metricFactory.createRate(ActorDescriptor.RemoteReceivedMessages)
  val remoteReceivedMessageSize: Recorder = metricFactory.createRecorder(ActorDescriptor.RemoteReceivedMessageSize)
  val remoteDeserializationTime: Recorder = metricFactory.createRecorder(ActorDescriptor.RemoteDeserializationTime)

  /**
   * Destroys all nine metrics created above.
   */
  override def destroy(): Unit = {
    processedMessages.destroy()
    processingTime.destroy()
    sentMessages.destroy()
    remoteSentMessages.destroy()
    remoteSentMessageSize.destroy()
    remoteSerializationTime.destroy()
    remoteReceivedMessages.destroy()
    remoteReceivedMessageSize.destroy()
    remoteDeserializationTime.destroy()
  }

}

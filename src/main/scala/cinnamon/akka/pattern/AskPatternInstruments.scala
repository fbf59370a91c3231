/*
 * Builds and holds the ask-pattern telemetry for one actor identity: rates and recorders per
 * message class, expiry rates per timeout duration, and warning events for failed and expired
 * asks. Creator builds these objects from the factories, backends and report settings.
 * AskPatternInstruments copies them into vals once, at construction, from either a new Creator or
 * another AskPatternInstruments, so a copy made for a different actorRef reuses the same objects.
 * Its methods look up the metric for a message class or timeout, then mark or record it, and its
 * events name the caller's source location.
 */
package cinnamon.akka.pattern

import akka.actor.ActorRef
import akka.util.Timeout
import cinnamon.akka.{ CinnamonInstruments, EventData }
import cinnamon.metric.MultiDimMetric
import com.calvotor.cinnamon.backend.Backends
import com.calvotor.cinnamon.event.{ Event, EventFactory }
import com.calvotor.cinnamon.metric.{ Metric, MetricFactory, Rate, Recorder }
import com.calvotor.cinnamon.meta.Identity
import scala.concurrent.duration.FiniteDuration

/**
 * INTERNAL API
 *
 * Actual creator of the `AskPatternInstruments` data.
 */
object AskPatternMetricsAndEvents {
  class Creator(private val actorIdentity: Identity,
                private val askPatternMeta: AskPatternMeta,
                private val metricFactory: MetricFactory,
                private val eventFactory: EventFactory,
                private val metricBackend: Backends,
                private val askPatternReportSettings: AskPatternReportSettings) extends AskPatternMetricsAndEvents {

    /**
     * Each call builds a new container, which is why AskPatternInstruments reads it only once.
     * With message-type reporting on and a real metric factory, a separate metric set is created
     * per message class key. Otherwise one set, created with a null message type, is wrapped by
     * MultiDimMetric.single.
     */
    override def messageMetrics: MultiDimMetric[Class[_], AskPatternMessageMetrics] = {
      def create(messageType: Class[_]): AskPatternMessageMetrics =
        new AskPatternMessageMetrics(actorIdentity, askPatternMeta, metricBackend, messageType)

      // The metric factory is compared by reference with the NONE sentinel, so any factory
      // instance other than NONE counts as real.
      if (askPatternReportSettings.messageType && (metricFactory ne MetricFactory.NONE))
        new MultiDimMetric.Impl[Class[_], AskPatternMessageMetrics] {
          def createMetric(key: Class[_]): AskPatternMessageMetrics = create(key)
        }
      else MultiDimMetric.single(create(null))
    }

    /**
     * Both events are warnings, and each call creates a new event object.
     */
    override def askFailure: Event = eventFactory.createWarning(askPatternMeta.AskPatternDescriptor.FailedRequestEvent)
    override def askTimeout: Event = eventFactory.createWarning(askPatternMeta.AskPatternDescriptor.ExpiredRequestEvent)

    /**
     * Each timeout gets its own TimeoutIdentity, and its rate comes from the backend factory for
     * that identity. The local metricFactory shadows the constructor field, which is only used for
     * the NONE check. With NONE, every timeout gets the single Rate.NONE.
     */
    override def expiredRequestsByTimeout: MultiDimMetric[FiniteDuration, Rate] = {
      def createRate(key: FiniteDuration): Rate = {
        val identity = askPatternMeta.TimeoutIdentity(actorIdentity, key)
        val metricFactory = metricBackend.metricsFor(identity)
        metricFactory.createRate(askPatternMeta.AskPatternDescriptor.ExpiredRequestsByTimeout)
      }

      if (metricFactory eq MetricFactory.NONE) MultiDimMetric.single(Rate.NONE)
      else new MultiDimMetric.Impl[FiniteDuration, Rate] {
        def createMetric(key: FiniteDuration): Rate = createRate(key)
      }
    }
  }
}

/**
 * INTERNAL API
 *
 * Actual holder of the `AskPatternInstruments` data.
 */
abstract class AskPatternMetricsAndEvents {
  def messageMetrics: MultiDimMetric[Class[_], AskPatternMessageMetrics]
  def askFailure: Event
  def askTimeout: Event
  def expiredRequestsByTimeout: MultiDimMetric[FiniteDuration, Rate]
}

/**
 * INTERNAL API
 */
final class AskPatternMessageMetrics(actorIdentity: Identity,
                                     askPatternMeta: AskPatternMeta,
                                     metricBackend: Backends,
                                     messageType: Class[_]) extends Metric {
    /**
     * All four metrics resolve the same MessageIdentity for this actor and message type, each
     * asking the backend for its factory separately.
     */
    val askedMessages: Rate = {
      val identity = askPatternMeta.MessageIdentity(actorIdentity, messageType)
      val metricFactory = metricBackend.metricsFor(identity)
      metricFactory.createRate(askPatternMeta.AskPatternDescriptor.AskedRequests)
    }
    val expiredRequests: Rate = {
      val identity = askPatternMeta.MessageIdentity(actorIdentity, messageType)
      val metricFactory = metricBackend.metricsFor(identity)
      metricFactory.createRate(askPatternMeta.AskPatternDescriptor.ExpiredRequests)
    }
    val successResponseTime: Recorder = {
      val identity = askPatternMeta.MessageIdentity(actorIdentity, messageType)
      val metricFactory = metricBackend.metricsFor(identity)
      metricFactory.createRecorder(askPatternMeta.AskPatternDescriptor.SuccessResponseTime)
    }
    val lateResponseTime: Recorder = {
      val identity = askPatternMeta.MessageIdentity(actorIdentity, messageType)
      val metricFactory = metricBackend.metricsFor(identity)
      metricFactory.createRecorder(askPatternMeta.AskPatternDescriptor.LateResponseTime)
    }

    /**
     * Destroys all four metrics this set created.
     */
    override def destroy(): Unit = {
      askedMessages.destroy()
      expiredRequests.destroy()
      successResponseTime.destroy()
      lateResponseTime.destroy()
    }
}

/**
 * INTERNAL API
 */
final class AskPatternInstruments(
    val askPatternMeta:           AskPatternMeta,
    val actorRef:                 ActorRef,
    val metricFactory:            MetricFactory,
    val eventFactory:             EventFactory,
    val askPatternReportSettings: AskPatternReportSettings,
    val actorIdentity:            Identity,
    val backends:                 Backends,
    src:                          AskPatternMetricsAndEvents) extends AskPatternMetricsAndEvents with CinnamonInstruments {

  import askPatternMeta._

  /**
   * Wraps a new Creator as the source; connectionIdentity becomes actorIdentity.
   */
  def this(askPatternMeta:           AskPatternMeta,
           actorRef:                 ActorRef,
           metricFactory:            MetricFactory,
           eventFactory:             EventFactory,
           askPatternReportSettings: AskPatternReportSettings,
           connectionIdentity:       Identity,
           backends:                 Backends) =
    this(askPatternMeta, actorRef, metricFactory, eventFactory,
      askPatternReportSettings, connectionIdentity, backends,
      new AskPatternMetricsAndEvents.Creator(connectionIdentity, askPatternMeta, metricFactory,
        eventFactory, backends, askPatternReportSettings))

  /**
   * Passing ai as the source makes the vals below read ai's already-built vals. The copy therefore
   * shares ai's metrics and events, with only actorRef changed.
   */
  def this(ai: AskPatternInstruments, actorRef: ActorRef) = {
    this(ai.askPatternMeta, actorRef, ai.metricFactory, ai.eventFactory, ai.askPatternReportSettings, ai.actorIdentity, ai.backends, ai)
  }

  /**
   * These vals are evaluated once at construction. Creator's members are defs, so reading them
   * again would build new metrics and events.
   */
  override val messageMetrics = src.messageMetrics
  override val askFailure = src.askFailure
  override val askTimeout = src.askTimeout
  override val expiredRequestsByTimeout = src.expiredRequestsByTimeout

  /**
   * extractMessageClass comes from the imported askPatternMeta. Any result that is not a Class is
   * ignored, and nothing is counted.
   */
  def incrementAskedMessages(message: AnyRef): Unit =
    extractMessageClass(message) match {
      case msgClass: Class[_] =>
        messageMetrics.get(msgClass).askedMessages.mark()
      case _ =>
    }

  def incrementTimeoutMessages(message: AnyRef): Unit =
    extractMessageClass(message) match {
      case msgClass: Class[_] =>
        messageMetrics.get(msgClass).expiredRequests.mark()
      case _ =>
    }

  /**
   * The key is the duration itself, so asks with 5 second and 10 second timeouts mark separate
   * rates.
   */
  def incrementTimeoutMessages(timeout: FiniteDuration): Unit =
    expiredRequestsByTimeout.get(timeout).mark()

  def eventAskFailure(message: AnyRef, cause: Throwable, fullStackTrace: Array[StackTraceElement]): Unit = {
    // drop Cinnamon and Akka frames so the top frame is the caller
    val stackTrace = skipCinnamonAndAkkaFrames(fullStackTrace)

    // source-location is appended only if some frame remains after skipping. Otherwise the event
    // carries just the three entries.
    val data = Vector("actor-ref" -> actorRef,
      "message" -> extractMessage(message),
      "cause" -> cause) ++ getSourceLocation(stackTrace).map("source-location" -> _)

    askFailure.fire(EventData(data: _*))
  }

  def eventAskTimeout(message: AnyRef, timeout: Timeout, fullStackTrace: Array[StackTraceElement]): Unit = {
    // drop Cinnamon and Akka frames so the top frame is the caller
    val stackTrace = skipCinnamonAndAkkaFrames(fullStackTrace)

    val data = Vector("actor-ref" -> actorRef,
      "message" -> extractMessage(message),
      "timeout" -> timeout.duration) ++ getSourceLocation(stackTrace).map("source-location" -> _)

    askTimeout.fire(EventData(data: _*))
  }

  private def getSourceLocation(stackTrace: Array[StackTraceElement]): Option[String] =
    if (stackTrace.isEmpty) None
    else {
      val top = stackTrace.head
      Some(s"${top.getFileName}:${top.getLineNumber}")
    }

  /**
   * Each dropWhile removes only a leading run, so the order matters. For example, frames
   * [CinnamonAskPatternInstrumentation.x, cinnamon.instrument.Y, akka.pattern.Z, app.Foo] reduce
   * to app.Foo first. A frame of an earlier kind that appears after a later kind is not removed.
   */
  private def skipCinnamonAndAkkaFrames(stackTrace: Array[StackTraceElement]): Array[StackTraceElement] = {
    stackTrace
      .dropWhile(_.toString.startsWith("cinnamon.akka.pattern.CinnamonAskPatternInstrumentation"))
      .dropWhile(_.toString.startsWith("cinnamon.instrument."))
      .dropWhile(_.toString.startsWith("akka."))
  }

  /**
   * nanos is recorded as given, with no unit conversion.
   */
  def updateAskSuccessTime(message: AnyRef, nanos: Long): Unit =
    extractMessageClass(message) match {
      case msgClass: Class[_] =>
        messageMetrics.get(msgClass).successResponseTime.record(nanos)
      case _ =>
    }

  def updateLateResponseTime(message: AnyRef, nanos: Long): Unit =
    extractMessageClass(message) match {
      case msgClass: Class[_] =>
        messageMetrics.get(msgClass).lateResponseTime.record(nanos)
      case _ =>
    }

  /**
   * The copy constructor shares these objects, so destroying one instance also tears down the
   * metrics of any instance copied from it.
   */
  def destroy(): Unit = {
    askFailure.destroy()
    askTimeout.destroy()
    expiredRequestsByTimeout.destroy()
    messageMetrics.destroy()
  }
}

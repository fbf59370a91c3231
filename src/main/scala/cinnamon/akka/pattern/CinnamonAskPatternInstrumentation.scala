/*
 * Hooks ask-pattern events for one actor system into metrics and events. Construction builds the
 * formatter, extractor and AskPatternMeta. initialize then obtains shared backends and creates the
 * per-system metadata, which later attaches instruments to actors as they are created. actorAsked
 * records the ask and returns a Context carrying a start timestamp and an optional stack trace.
 * The completion, failure and timeout hooks receive that context back and use it for response
 * times and event source locations.
 */
package cinnamon.akka.pattern

import akka.event.EventStream
import akka.actor.{ ActorRef, ActorSystem }
import akka.dispatch.MessageDispatcher
import akka.util.Timeout
import com.typesafe.config.Config
import com.calvotor.cinnamon.akka.MessageClassFormatter
import com.calvotor.cinnamon.akka.pattern.MessageExtractor
import com.calvotor.cinnamon.meta.{ CinnamonMeta, Identity }
import cinnamon.core.akka.AkkaLoggingProvider
import cinnamon.instrument.akka.{ ActorInstrumentation, ActorMetadata, AskPatternActorInstrumentation, EmptyActorInstrumentation }
import cinnamon.time.Timestamp
import cinnamon.akka.ActorSystemMeta
import cinnamon.backend.CinnamonBackends

/**
 * AskPatternActorInstrumentation implementation.
 */
class CinnamonAskPatternInstrumentation(actorSystemName: String, config: Config, eventStream: EventStream, metadata: ActorMetadata)
  extends EmptyActorInstrumentation with AskPatternActorInstrumentation {

  private val loggingProvider = new AkkaLoggingProvider(eventStream)
  private val logger = loggingProvider.get(getClass)
  private val classLoader = getClass.getClassLoader

  // ask-pattern
  private[cinnamon] val messageClassFormatter = MessageClassFormatter.messageClassFormatter(config, classLoader, logger)
  /**
   * Declared before askPatternMeta because class vals initialize in order, and AskPatternMeta is
   * constructed with this extractor and the formatter above.
   */
  private[cinnamon] val messageExtractor = MessageExtractor.messageExtractor(config, classLoader, logger)

  private val cinnamonMeta = CinnamonMeta.fromConfig(config)
  private val actorSystemMeta = new ActorSystemMeta(config, actorSystemName, cinnamonMeta)

  private[cinnamon] val askPatternMeta = new AskPatternMeta(config, actorSystemMeta, messageClassFormatter, messageExtractor)

  /**
   * Both stay null until initialize runs, so initialize must precede any actor or ask hook, or
   * askPatternMetadata dereferences null.
   */
  private var backends: CinnamonBackends = _
  private var _askPatternMetadata: CinnamonAskPatternMetadata = _

  private[cinnamon] def askPatternMetadata: CinnamonAskPatternMetadata = _askPatternMetadata

  override def initialize(registry: ActorInstrumentation.DataRegistry): Unit = {
    // getOrRegisterNew makes every instrumentation sharing this registry use one backends
    // instance, starting it only on first registration.
    backends = registry.getOrRegisterNew(classOf[CinnamonBackends], CinnamonBackends.starter(cinnamonMeta, config, loggingProvider))

    val askPatternConfiguration = AskPatternConfiguration.getOrRegisterNew(registry, config, loggingProvider)
    _askPatternMetadata = new CinnamonAskPatternMetadata(askPatternMeta, metadata, askPatternConfiguration, backends)
  }

  override def systemShutdown(system: ActorSystem): Unit = CinnamonBackends.shutdown(backends)

  /**
   * Instruments are attached per actor here and looked up again by each ask hook, so an actor not
   * attached gets null instruments and is skipped.
   */
  override def actorCreated(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit = askPatternMetadata.attachTo(actorRef)

  override def actorStopped(actorRef: ActorRef): Unit = askPatternMetadata.removeFrom(actorRef)

  /**
   * timestamp is the ask start time, and stackTrace is the call site, or empty when source
   * location reporting is off.
   */
  case class Context(timestamp: Long, stackTrace: Array[StackTraceElement])

  object Context {
    /**
     * One shared empty array avoids allocating a new one on every ask when stack traces are
     * disabled.
     */
    val EmptyStacktrace = Array.empty[StackTraceElement]
  }

  /**
   * Ask-pattern
   */
  override def actorAsked(actorRef: ActorRef, message: AnyRef, timeout: Timeout): AnyRef = {
    // When the actor has no instruments, EMPTY_CONTEXT is returned; it is not a Context, so the
    // later hooks' pattern matches fall through and record nothing.
    val instruments = askPatternMetadata.extractAskPatternInstrumentsFrom(actorRef)
    if (instruments != null) {
      instruments.incrementAskedMessages(message)
      // Creating an Exception captures the current call stack, and that cost is paid only when
      // sourceLocation is enabled.
      val stackTrace = if (instruments.askPatternReportSettings.sourceLocation) (new Exception).getStackTrace else Context.EmptyStacktrace
      Context(Timestamp.now, stackTrace)
    } else ActorInstrumentation.EMPTY_CONTEXT
  }

  override def actorAskSending(actorRef: ActorRef, message: Any, timeout: Timeout, askedContext: Any): AnyRef =
    ActorInstrumentation.EMPTY_CONTEXT

  override def actorAskSent(actorRef: ActorRef, message: Any, timeout: Timeout, askSendingContext: Any): Unit = ()

  override def actorAskCompleted(actorRef: ActorRef, message: AnyRef, timeout: Timeout, alreadyCompleted: Boolean, askedContext: Any): Unit = {
    val instruments = askPatternMetadata.extractAskPatternInstrumentsFrom(actorRef)
    if (instruments != null) {
      askedContext match {
        // The guard skips contexts without a real start time. The elapsed value is now minus
        // start, so a start of 1000 and a completion at 1500 records 500.
        case Context(askedTimeNanos, _) if askedTimeNanos != Timestamp.none =>
          val completedTimeNanos = Timestamp.now
          // alreadyCompleted means the ask had already ended, for example by timeout, so the
          // elapsed time counts as a late response instead of a success.
          if (alreadyCompleted) {
            instruments.updateLateResponseTime(message, completedTimeNanos - askedTimeNanos)
          } else {
            instruments.updateAskSuccessTime(message, completedTimeNanos - askedTimeNanos)
          }
        case _ => ()
      }
    }
  }

  override def actorAskFailed(actorRef: ActorRef, message: AnyRef, timeout: Timeout, alreadyCompleted: Boolean, askedContext: Any, failure: Throwable): Unit = {
    val instruments = askPatternMetadata.extractAskPatternInstrumentsFrom(actorRef)
    if (instruments != null) {
      askedContext match {
        case context: Context =>
          // The stack trace captured at ask time is attached so the failure event points at where
          // the ask was made.
          instruments.eventAskFailure(message, failure, context.stackTrace)
        case _ => ()
      }
    }
  }

  override def actorAskTimedOut(actorRef: ActorRef, message: AnyRef, timeout: Timeout, askedContext: Any): Unit = {
    val instruments = askPatternMetadata.extractAskPatternInstrumentsFrom(actorRef)
    if (instruments != null) {
      // Two counters are updated: the overload taking the message counts expiries per message, and
      // the one taking the duration counts them per timeout value.
      instruments.incrementTimeoutMessages(message)
      instruments.incrementTimeoutMessages(timeout.duration)

      askedContext match {
        case context: Context =>
          instruments.eventAskTimeout(message, timeout, context.stackTrace)
        case _ => ()
      }
    }
  }

  private[cinnamon] def extractActorIdentity(actorRef: ActorRef): Identity = {
    val instruments = askPatternMetadata.extractAskPatternInstrumentsFrom(actorRef)
    // Returns null when the actor has no attached instruments.
    if (instruments != null) instruments.actorIdentity else null
  }
}

object CinnamonAskPatternInstrumentation {
  /**
   * Factory returning the instrumentation under the ActorInstrumentation interface.
   */
  def create(actorSystemName: String, config: Config, eventStream: EventStream, metadata: ActorMetadata): ActorInstrumentation =
    new CinnamonAskPatternInstrumentation(actorSystemName, config, eventStream, metadata)
}

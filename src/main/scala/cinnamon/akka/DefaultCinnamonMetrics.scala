/*
 * Lets actor code create custom metrics (counters, gauges, providing gauges, rates, recorders and
 * timers) that go through the instrumentation attached to an actor system, and falls back to an
 * implementation that records nothing when that instrumentation can't be found. The companion
 * `apply` looks up the instrumentation and returns a `DefaultCinnamonMetrics` whose
 * `MetricFactory` is scoped to the system identity. The `metricsFor*` methods re-scope by building
 * a new instance that shares the instrumentation but holds a different factory. Every name-based
 * overload builds a `Descriptor` through the private `descriptor` chain and passes it to the
 * matching `Descriptor` overload, which is the only place a metric is created.
 * `EmptyCinnamonMetrics` is what every failure path returns; it answers each call with itself or a
 * `NONE`/`None` constant, so callers use both implementations the same way.
 */
package cinnamon.akka

import akka.actor.{ ActorRef, ExtendedActorSystem }
import cinnamon.compat.CollectionConverters._
import com.calvotor.cinnamon.akka.{ CinnamonMetrics, Timer }
import com.calvotor.cinnamon.metric._
import com.calvotor.cinnamon.meta.{ Descriptor, Identity }

/**
 * Entry point for getting a metrics handle from an `ExtendedActorSystem`; it never hands back
 * null, only a working instance or `EmptyCinnamonMetrics`.
 */
object DefaultCinnamonMetrics {

  /**
   * Uses the first instrumentation `getAllFrom` returns and ignores any others. The result is
   * scoped to the system identity, the same scope `metricsForSystem` gives later.
   */
  def apply(system: ExtendedActorSystem): CinnamonMetrics = {
    try {
      // An empty result gives `None`, which means the system was not instrumented; this is handled
      // apart from a lookup that throws.
      CinnamonActorInstrumentation.getAllFrom(system).headOption match {
        case Some(instrumentation) =>
          new DefaultCinnamonMetrics(instrumentation,
            instrumentation.backends.metricsFor(instrumentation.akkaMeta.systemIdentity))

        // Logs on the actor system's own logger, because no instrumentation logger exists yet, and
        // returns the empty implementation so metric calls still compile and run.
        case None =>
          system.log.warning("Cinnamon is not enabled for actor system [{}]. Custom metrics will not be recorded.", system.name)
          EmptyCinnamonMetrics
      }
    } catch {
      // Catches every `Throwable`, Errors included, raised by the lookup or by building the
      // instance, and turns it into a warning plus `EmptyCinnamonMetrics`. As a result the `try`
      // block never throws to the caller.
      case _: Throwable =>
        system.log.warning("Cannot access Cinnamon from actor system [{}]. Is the Cinnamon agent enabled?", system.name)
        EmptyCinnamonMetrics
    }
  }
}

/**
 * Immutable handle. `instrumentation` stays the same across re-scoping, and `metricFactory`
 * decides which identity the created metrics attach to. Re-scoping never changes this instance; it
 * builds a new one.
 */
final class DefaultCinnamonMetrics(
    instrumentation: CinnamonActorInstrumentation,
    metricFactory: MetricFactory) extends CinnamonMetrics {

  /**
   * Logger taken from the instrumentation and keyed on `CinnamonMetrics`; here it is only used for
   * the warning about an uninstrumented actor.
   */
  private val log = instrumentation.logging.get(classOf[CinnamonMetrics])

  /**
   * Scopes metrics to one actor. This works only when the actor's instruments can be pulled from
   * its ref; otherwise it falls back to the empty implementation.
   */
  override def metricsFor(actorRef: ActorRef): CinnamonMetrics = {
    val actorInstruments = instrumentation.actorMetadata.extractActorInstrumentsFrom(actorRef)
    // The extractor signals "not instrumented" with null rather than an `Option`, so a plain
    // reference check picks the branch.
    if (actorInstruments ne null) {
      // Shares the instrumentation but uses the actor's own factory, so metrics created on the
      // result belong to that actor.
      new DefaultCinnamonMetrics(instrumentation, actorInstruments.metricFactory)
    } else {
      // Logs once per call, so calling this again for the same uninstrumented actor logs the
      // warning again.
      log.warn(s"Actor [${actorRef.path}] is not instrumented. Custom metrics will not be recorded.")
      EmptyCinnamonMetrics
    }
  }

  /**
   * Builds a fresh instance at system scope, the same scope `apply` chooses, whichever scope this
   * instance currently has.
   */
  override def metricsForSystem(): CinnamonMetrics =
    metricsFor(instrumentation.akkaMeta.systemIdentity)

  override def metricsForApplication(): CinnamonMetrics =
    metricsFor(instrumentation.akkaMeta.applicationIdentity)

  /**
   * Unlike the actor variant, nothing here checks the factory the backends return; the new
   * instance wraps whatever `backends.metricsFor` gives.
   */
  override def metricsFor(identity: Identity): CinnamonMetrics =
    new DefaultCinnamonMetrics(instrumentation, instrumentation.backends.metricsFor(identity))

  /**
   * Example: `createCounter("hits")` builds a descriptor with key and name "hits", the
   * custom-metrics group name, and empty tags and hints, then calls the `Descriptor` overload.
   */
  override def createCounter(name: String): Counter =
    createCounter(descriptor(name))

  /**
   * The Scala map is converted with `asJava` inside `descriptor` before it reaches the builder.
   */
  override def createCounter(name: String, tags: Map[String, String]): Counter =
    createCounter(descriptor(name, tags))

  override def createCounter(name: String, tags: java.util.Map[String, String]): Counter =
    createCounter(descriptor(name, tags))

  /**
   * A hints-only call gets the shared empty tag map, so its descriptor always has no tags.
   */
  override def createCounter(name: String, hints: Set[String]): Counter =
    createCounter(descriptor(name, hints))

  override def createCounter(name: String, hints: java.util.Set[String]): Counter =
    createCounter(descriptor(name, hints))

  /**
   * Tags and hints are both converted; neither is replaced by the empty defaults.
   */
  override def createCounter(name: String, tags: Map[String, String], hints: Set[String]): Counter =
    createCounter(descriptor(name, tags, hints))

  override def createCounter(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): Counter =
    createCounter(descriptor(name, tags, hints))

  /**
   * Every counter overload above ends here, so this is the only line that asks the factory for a
   * counter.
   */
  override def createCounter(descriptor: Descriptor): Counter =
    metricFactory.createCounter(descriptor)

  /**
   * Same routing as the counters: the name and its optional tags or hints become a descriptor, and
   * the `Descriptor` overload calls the factory.
   */
  override def createGaugeDouble(name: String): GaugeDouble =
    createGaugeDouble(descriptor(name))

  override def createGaugeDouble(name: String, tags: Map[String, String]): GaugeDouble =
    createGaugeDouble(descriptor(name, tags))

  override def createGaugeDouble(name: String, tags: java.util.Map[String, String]): GaugeDouble =
    createGaugeDouble(descriptor(name, tags))

  override def createGaugeDouble(name: String, hints: Set[String]): GaugeDouble =
    createGaugeDouble(descriptor(name, hints))

  override def createGaugeDouble(name: String, hints: java.util.Set[String]): GaugeDouble =
    createGaugeDouble(descriptor(name, hints))

  override def createGaugeDouble(name: String, tags: Map[String, String], hints: Set[String]): GaugeDouble =
    createGaugeDouble(descriptor(name, tags, hints))

  override def createGaugeDouble(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): GaugeDouble =
    createGaugeDouble(descriptor(name, tags, hints))

  /**
   * Only place a double gauge is created; the seven name-based overloads all delegate here.
   */
  override def createGaugeDouble(descriptor: Descriptor): GaugeDouble =
    metricFactory.createGaugeDouble(descriptor)

  /**
   * Same routing as the other metric kinds: a descriptor is built from the name, then the factory
   * is called.
   */
  override def createGaugeLong(name: String): GaugeLong =
    createGaugeLong(descriptor(name))

  override def createGaugeLong(name: String, tags: Map[String, String]): GaugeLong =
    createGaugeLong(descriptor(name, tags))

  override def createGaugeLong(name: String, tags: java.util.Map[String, String]): GaugeLong =
    createGaugeLong(descriptor(name, tags))

  override def createGaugeLong(name: String, hints: Set[String]): GaugeLong =
    createGaugeLong(descriptor(name, hints))

  override def createGaugeLong(name: String, hints: java.util.Set[String]): GaugeLong =
    createGaugeLong(descriptor(name, hints))

  override def createGaugeLong(name: String, tags: Map[String, String], hints: Set[String]): GaugeLong =
    createGaugeLong(descriptor(name, tags, hints))

  override def createGaugeLong(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): GaugeLong =
    createGaugeLong(descriptor(name, tags, hints))

  /**
   * Only place a long gauge is created.
   */
  override def createGaugeLong(descriptor: Descriptor): GaugeLong =
    metricFactory.createGaugeLong(descriptor)

  /**
   * In the name-based overloads the value provider comes before the tags and hints, but in the
   * `Descriptor` overload it comes after the descriptor. The provider is passed on unchanged and
   * is not called here.
   */
  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider): ProvidingGaugeLong =
    createProvidingGaugeLong(descriptor(name), valueProvider)

  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, tags: Map[String, String]): ProvidingGaugeLong =
    createProvidingGaugeLong(descriptor(name, tags), valueProvider)

  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, tags: java.util.Map[String, String]): ProvidingGaugeLong =
    createProvidingGaugeLong(descriptor(name, tags), valueProvider)

  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, hints: Set[String]): ProvidingGaugeLong =
    createProvidingGaugeLong(descriptor(name, hints), valueProvider)

  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, hints: java.util.Set[String]): ProvidingGaugeLong =
    createProvidingGaugeLong(descriptor(name, hints), valueProvider)

  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, tags: Map[String, String], hints: Set[String]): ProvidingGaugeLong =
    createProvidingGaugeLong(descriptor(name, tags, hints), valueProvider)

  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, tags: java.util.Map[String, String], hints: java.util.Set[String]): ProvidingGaugeLong =
    createProvidingGaugeLong(descriptor(name, tags, hints), valueProvider)

  /**
   * Only place a providing long gauge is created; the provider and the descriptor go to the
   * factory together.
   */
  override def createProvidingGaugeLong(descriptor: Descriptor, valueProvider: LongValueProvider): ProvidingGaugeLong =
    metricFactory.createProvidingGaugeLong(descriptor, valueProvider)

  /**
   * Same layout as the long variant: the descriptor is built from the name, tags and hints, and
   * the provider is forwarded as it is.
   */
  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider): ProvidingGaugeDouble =
    createProvidingGaugeDouble(descriptor(name), valueProvider)

  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, tags: Map[String, String]): ProvidingGaugeDouble =
    createProvidingGaugeDouble(descriptor(name, tags), valueProvider)

  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, tags: java.util.Map[String, String]): ProvidingGaugeDouble =
    createProvidingGaugeDouble(descriptor(name, tags), valueProvider)

  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, hints: Set[String]): ProvidingGaugeDouble =
    createProvidingGaugeDouble(descriptor(name, hints), valueProvider)

  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, hints: java.util.Set[String]): ProvidingGaugeDouble =
    createProvidingGaugeDouble(descriptor(name, hints), valueProvider)

  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, tags: Map[String, String], hints: Set[String]): ProvidingGaugeDouble =
    createProvidingGaugeDouble(descriptor(name, tags, hints), valueProvider)

  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, tags: java.util.Map[String, String], hints: java.util.Set[String]): ProvidingGaugeDouble =
    createProvidingGaugeDouble(descriptor(name, tags, hints), valueProvider)

  /**
   * Only place a providing double gauge is created.
   */
  override def createProvidingGaugeDouble(descriptor: Descriptor, valueProvider: DoubleValueProvider): ProvidingGaugeDouble =
    metricFactory.createProvidingGaugeDouble(descriptor, valueProvider)

  /**
   * Same routing as the other metric kinds: a descriptor is built from the name, then the factory
   * is called.
   */
  override def createRate(name: String): Rate =
    createRate(descriptor(name))

  override def createRate(name: String, tags: Map[String, String]): Rate =
    createRate(descriptor(name, tags))

  override def createRate(name: String, tags: java.util.Map[String, String]): Rate =
    createRate(descriptor(name, tags))

  override def createRate(name: String, hints: Set[String]): Rate =
    createRate(descriptor(name, hints))

  override def createRate(name: String, hints: java.util.Set[String]): Rate =
    createRate(descriptor(name, hints))

  override def createRate(name: String, tags: Map[String, String], hints: Set[String]): Rate =
    createRate(descriptor(name, tags, hints))

  override def createRate(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): Rate =
    createRate(descriptor(name, tags, hints))

  /**
   * Only place a rate is created.
   */
  override def createRate(descriptor: Descriptor): Rate =
    metricFactory.createRate(descriptor)

  /**
   * Same routing as the other metric kinds: a descriptor is built from the name, then the factory
   * is called.
   */
  override def createRecorder(name: String): Recorder =
    createRecorder(descriptor(name))

  override def createRecorder(name: String, tags: Map[String, String]): Recorder =
    createRecorder(descriptor(name, tags))

  override def createRecorder(name: String, tags: java.util.Map[String, String]): Recorder =
    createRecorder(descriptor(name, tags))

  override def createRecorder(name: String, hints: Set[String]): Recorder =
    createRecorder(descriptor(name, hints))

  override def createRecorder(name: String, hints: java.util.Set[String]): Recorder =
    createRecorder(descriptor(name, hints))

  override def createRecorder(name: String, tags: Map[String, String], hints: Set[String]): Recorder =
    createRecorder(descriptor(name, tags, hints))

  override def createRecorder(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): Recorder =
    createRecorder(descriptor(name, tags, hints))

  /**
   * Only place a recorder is created through this API's recorder overloads.
   */
  override def createRecorder(descriptor: Descriptor): Recorder =
    metricFactory.createRecorder(descriptor)

  /**
   * Timers are built through the same descriptor chain, but they end up as a recorder.
   */
  override def createTimer(name: String): Timer =
    createTimer(descriptor(name))

  override def createTimer(name: String, tags: Map[String, String]): Timer =
    createTimer(descriptor(name, tags))

  override def createTimer(name: String, tags: java.util.Map[String, String]): Timer =
    createTimer(descriptor(name, tags))

  override def createTimer(name: String, hints: Set[String]): Timer =
    createTimer(descriptor(name, hints))

  override def createTimer(name: String, hints: java.util.Set[String]): Timer =
    createTimer(descriptor(name, hints))

  override def createTimer(name: String, tags: Map[String, String], hints: Set[String]): Timer =
    createTimer(descriptor(name, tags, hints))

  override def createTimer(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): Timer =
    createTimer(descriptor(name, tags, hints))

  /**
   * The factory has no timer call here. A timer is an anonymous `Timer` around a recorder created
   * from the same descriptor, so each call builds a new wrapper and asks the factory for a
   * recorder once.
   */
  override def createTimer(descriptor: Descriptor): Timer =
    new Timer {
      // Eager `val`, so the recorder is created as soon as the `Timer` is constructed, not on
      // first use.
      val recorder: Recorder = metricFactory.createRecorder(descriptor)
    }

  /**
   * These three vals are set in the constructor after `log`. Nothing calls `descriptor` during
   * construction, so they are set before any descriptor is built. Calling a `create*` method from
   * an earlier initializer would see them as null. Every descriptor built here carries this one
   * group name.
   */
  private val metricsGroupName = instrumentation.akkaMeta.CustomMetricsDescriptor.GroupName
  /**
   * Shared Java views used wherever tags or hints are missing, built once for each instance and
   * not for each metric.
   */
  private val emptyTags = Map.empty[String, String].asJava
  private val emptyHints = Set.empty[String].asJava

  /**
   * The private overloads form one chain toward the three-argument builder. Missing tags become
   * `emptyTags`, missing hints become `emptyHints`, and Scala collections are converted on the
   * way.
   */
  private def descriptor(name: String): Descriptor =
    descriptor(name, emptyTags)

  private def descriptor(name: String, tags: Map[String, String]): Descriptor =
    descriptor(name, tags.asJava)

  /**
   * Tags-only path: hints default to empty. For example, `Map("k" -> "v")` gives a descriptor with
   * one tag and no hints.
   */
  private def descriptor(name: String, tags: java.util.Map[String, String]): Descriptor =
    descriptor(name, tags, emptyHints)

  /**
   * Scala picks this overload or the Map one from the argument's static type, so a `Set` is always
   * read as hints and a `Map` as tags.
   */
  private def descriptor(name: String, hints: Set[String]): Descriptor =
    descriptor(name, hints.asJava)

  /**
   * Hints-only path: tags default to empty.
   */
  private def descriptor(name: String, hints: java.util.Set[String]): Descriptor =
    descriptor(name, emptyTags, hints)

  private def descriptor(name: String, tags: Map[String, String], hints: Set[String]): Descriptor =
    descriptor(name, tags.asJava, hints.asJava)

  /**
   * Both the key and the display name are set from `name`, so two calls with the same name produce
   * descriptors with the same key.
   */
  private def descriptor(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): Descriptor =
    new Descriptor.Builder().withKey(name).withName(name).withGroupName(metricsGroupName)
      .withTags(tags).withHints(hints).build()
}

/**
 * Stateless singleton returned whenever instrumentation is missing or can't be reached. Re-scoping
 * returns the same object, so code that re-scopes keeps getting the empty implementation.
 */
object EmptyCinnamonMetrics extends CinnamonMetrics {
  override def metricsFor(actorRef: ActorRef): CinnamonMetrics = this
  override def metricsForSystem(): CinnamonMetrics = this
  override def metricsForApplication(): CinnamonMetrics = this
  override def metricsFor(identity: Identity): CinnamonMetrics = this

  /**
   * Each counter overload ignores its arguments, builds no descriptor and returns `Counter.NONE`.
   */
  override def createCounter(name: String): Counter = Counter.NONE
  override def createCounter(name: String, tags: Map[String, String]): Counter = Counter.NONE
  override def createCounter(name: String, tags: java.util.Map[String, String]): Counter = Counter.NONE
  override def createCounter(name: String, hints: Set[String]): Counter = Counter.NONE
  override def createCounter(name: String, hints: java.util.Set[String]): Counter = Counter.NONE
  override def createCounter(name: String, tags: Map[String, String], hints: Set[String]): Counter = Counter.NONE
  override def createCounter(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): Counter = Counter.NONE
  override def createCounter(descriptor: Descriptor): Counter = Counter.NONE

  /**
   * Same pattern for double gauges: the arguments are ignored and `GaugeDouble.NONE` is returned.
   */
  override def createGaugeDouble(name: String): GaugeDouble = GaugeDouble.NONE
  override def createGaugeDouble(name: String, tags: Map[String, String]): GaugeDouble = GaugeDouble.NONE
  override def createGaugeDouble(name: String, tags: java.util.Map[String, String]): GaugeDouble = GaugeDouble.NONE
  override def createGaugeDouble(name: String, hints: Set[String]): GaugeDouble = GaugeDouble.NONE
  override def createGaugeDouble(name: String, hints: java.util.Set[String]): GaugeDouble = GaugeDouble.NONE
  override def createGaugeDouble(name: String, tags: Map[String, String], hints: Set[String]): GaugeDouble = GaugeDouble.NONE
  override def createGaugeDouble(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): GaugeDouble = GaugeDouble.NONE
  override def createGaugeDouble(descriptor: Descriptor): GaugeDouble = GaugeDouble.NONE

  /**
   * Long gauges likewise return `GaugeLong.NONE` whatever the arguments.
   */
  override def createGaugeLong(name: String): GaugeLong = GaugeLong.NONE
  override def createGaugeLong(name: String, tags: Map[String, String]): GaugeLong = GaugeLong.NONE
  override def createGaugeLong(name: String, tags: java.util.Map[String, String]): GaugeLong = GaugeLong.NONE
  override def createGaugeLong(name: String, hints: Set[String]): GaugeLong = GaugeLong.NONE
  override def createGaugeLong(name: String, hints: java.util.Set[String]): GaugeLong = GaugeLong.NONE
  override def createGaugeLong(name: String, tags: Map[String, String], hints: Set[String]): GaugeLong = GaugeLong.NONE
  override def createGaugeLong(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): GaugeLong = GaugeLong.NONE
  override def createGaugeLong(descriptor: Descriptor): GaugeLong = GaugeLong.NONE

  /**
   * The value provider is ignored as well, so this object never calls it.
   */
  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider): ProvidingGaugeLong = ProvidingGaugeLong.NONE
  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, tags: Map[String, String]): ProvidingGaugeLong = ProvidingGaugeLong.NONE
  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, tags: java.util.Map[String, String]): ProvidingGaugeLong = ProvidingGaugeLong.NONE
  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, hints: Set[String]): ProvidingGaugeLong = ProvidingGaugeLong.NONE
  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, hints: java.util.Set[String]): ProvidingGaugeLong = ProvidingGaugeLong.NONE
  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, tags: Map[String, String], hints: Set[String]): ProvidingGaugeLong = ProvidingGaugeLong.NONE
  override def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, tags: java.util.Map[String, String], hints: java.util.Set[String]): ProvidingGaugeLong = ProvidingGaugeLong.NONE
  override def createProvidingGaugeLong(descriptor: Descriptor, valueProvider: LongValueProvider): ProvidingGaugeLong = ProvidingGaugeLong.NONE

  /**
   * Providing double gauges also ignore the name, the provider, the tags and the hints.
   */
  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider): ProvidingGaugeDouble = ProvidingGaugeDouble.NONE
  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, tags: Map[String, String]): ProvidingGaugeDouble = ProvidingGaugeDouble.NONE
  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, tags: java.util.Map[String, String]): ProvidingGaugeDouble = ProvidingGaugeDouble.NONE
  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, hints: Set[String]): ProvidingGaugeDouble = ProvidingGaugeDouble.NONE
  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, hints: java.util.Set[String]): ProvidingGaugeDouble = ProvidingGaugeDouble.NONE
  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, tags: Map[String, String], hints: Set[String]): ProvidingGaugeDouble = ProvidingGaugeDouble.NONE
  override def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, tags: java.util.Map[String, String], hints: java.util.Set[String]): ProvidingGaugeDouble = ProvidingGaugeDouble.NONE
  override def createProvidingGaugeDouble(descriptor: Descriptor, valueProvider: DoubleValueProvider): ProvidingGaugeDouble = ProvidingGaugeDouble.NONE

  /**
   * Rates return `Rate.NONE` for every overload.
   */
  override def createRate(name: String): Rate = Rate.NONE
  override def createRate(name: String, tags: Map[String, String]): Rate = Rate.NONE
  override def createRate(name: String, tags: java.util.Map[String, String]): Rate = Rate.NONE
  override def createRate(name: String, hints: Set[String]): Rate = Rate.NONE
  override def createRate(name: String, hints: java.util.Set[String]): Rate = Rate.NONE
  override def createRate(name: String, tags: Map[String, String], hints: Set[String]): Rate = Rate.NONE
  override def createRate(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): Rate = Rate.NONE
  override def createRate(descriptor: Descriptor): Rate = Rate.NONE

  /**
   * Recorders return `Recorder.NONE` for every overload.
   */
  override def createRecorder(name: String): Recorder = Recorder.NONE
  override def createRecorder(name: String, tags: Map[String, String]): Recorder = Recorder.NONE
  override def createRecorder(name: String, tags: java.util.Map[String, String]): Recorder = Recorder.NONE
  override def createRecorder(name: String, hints: Set[String]): Recorder = Recorder.NONE
  override def createRecorder(name: String, hints: java.util.Set[String]): Recorder = Recorder.NONE
  override def createRecorder(name: String, tags: Map[String, String], hints: Set[String]): Recorder = Recorder.NONE
  override def createRecorder(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): Recorder = Recorder.NONE
  override def createRecorder(descriptor: Descriptor): Recorder = Recorder.NONE

  /**
   * The timer constant is spelled `None` here, not `NONE` as for the other metric types; it is a
   * `Timer` value, not Scala's `Option` `None`.
   */
  override def createTimer(name: String): Timer = Timer.None
  override def createTimer(name: String, tags: Map[String, String]): Timer = Timer.None
  override def createTimer(name: String, tags: java.util.Map[String, String]): Timer = Timer.None
  override def createTimer(name: String, hints: Set[String]): Timer = Timer.None
  override def createTimer(name: String, hints: java.util.Set[String]): Timer = Timer.None
  override def createTimer(name: String, tags: Map[String, String], hints: Set[String]): Timer = Timer.None
  override def createTimer(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): Timer = Timer.None
  override def createTimer(descriptor: Descriptor): Timer = Timer.None
}

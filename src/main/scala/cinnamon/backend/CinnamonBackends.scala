/*
 * Turns metric and event requests for a list of identities into Dropwizard registry entries and
 * log lines. Each factory resolves one named part per identity, with the name built from the
 * identity's chain and the descriptor, and every update goes to all of those parts. Destroying a
 * metric or an event touches only the parts of destroyable identities. Everything depends on
 * `enabled`, and a configured console reporter runs from construction until shutdown stops it.
 */
package cinnamon.backend

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.{ AtomicBoolean, AtomicLong }
import cinnamon.compat.CollectionConverters._
import cinnamon.config.Configuration
import com.calvotor.cinnamon.backend.Backends
import com.calvotor.cinnamon.event.{ Event, EventFactory }
import com.calvotor.cinnamon.logging.LoggingProvider
import com.calvotor.cinnamon.meta.{ CinnamonMeta, Descriptor, Identity }
import com.calvotor.cinnamon.metric._
import com.codahale.metrics.{ ConsoleReporter, Gauge, MetricRegistry }
import com.typesafe.config.Config

/**
 * The backend of one actor system: metrics live in a Dropwizard MetricRegistry, events are logged.
 * Without `chmetrics` in `cinnamon.backends` nothing is created.
 */
final class CinnamonBackends(val cinnamonMeta: CinnamonMeta, val config: Config, loggingProvider: LoggingProvider) extends Backends {
  import CinnamonBackends._

  /**
   * Read once at construction. When false, both factory methods hand out the NONE factories and
   * the registry stays empty.
   */
  val enabled: Boolean = config.getStringList("cinnamon.backends").contains("chmetrics")
  val registry = new MetricRegistry
  private val eventLogger = loggingProvider.get("CinnamonEvents")
  private val stopped = new AtomicBoolean(false)

  /**
   * Started at construction, with the configured frequency (in milliseconds) used as both the
   * initial delay and the period. So with 1s, the first report comes after one second.
   */
  private val reporter: Option[ConsoleReporter] =
    if (enabled && config.getStringList("cinnamon.chmetrics.reporters").contains("console-reporter")) {
      val consoleReporter = ConsoleReporter.forRegistry(registry).build()
      val frequency = Configuration.getDuration(config, "cinnamon.chmetrics.console-reporter.frequency")
      consoleReporter.start(frequency, frequency, TimeUnit.MILLISECONDS)
      Some(consoleReporter)
    } else None

  def metricsFor(identity: Identity): MetricFactory = metricsFor(Seq(identity))

  /**
   * Each metric made by the factory is reported for every identity in the list.
   */
  def metricsFor(identities: java.util.List[Identity]): MetricFactory = metricsFor(identities.asScala.toSeq)

  def eventsFor(identity: Identity): EventFactory = eventsFor(Seq(identity))

  def eventsFor(identities: java.util.List[Identity]): EventFactory = eventsFor(identities.asScala.toSeq)

  /**
   * A new factory is built for each call, closing over the identity list. Every metric it creates
   * holds one registry entry per identity.
   */
  private def metricsFor(identities: Seq[Identity]): MetricFactory =
    if (!enabled) MetricFactory.NONE
    else new MetricFactory {
      // Names are built for each identity in list order. For example, two identities give two
      // parts, and an increment of 3 adds 3 to each part.
      private def parts[M](descriptor: Descriptor, create: String => M): Seq[Part[M]] =
        identities.map { identity =>
          val name = metricName(identity, descriptor)
          Part(name, create(name), identity.isDestroyable)
        }

      // The registry returns any gauge already registered under the name, so the supplier runs
      // only for a new name, and identities whose names are equal share one gauge.
      private def gauge[M <: Gauge[_]](create: () => M)(name: String): M =
        registry.gauge[M](name, () => create())

      override def createCounter(descriptor: Descriptor): Counter = new Counter {
        // The registry's counter(name) also returns an existing counter, so equal names share
        // their counts.
        private val counters = parts(descriptor, name => registry.counter(name))
        override def increment(n: Long): Unit = counters.foreach(_.metric.inc(n))
        override def decrement(n: Long): Unit = counters.foreach(_.metric.dec(n))
        override def destroy(): Unit = counters.foreach(remove)
      }

      override def createGaugeLong(descriptor: Descriptor): GaugeLong = new GaugeLong {
        private val gauges = parts(descriptor, gauge(() => new LongGauge))
        override def set(value: Long): Unit = gauges.foreach(_.metric.value.set(value))
        override def increment(): Unit = gauges.foreach(_.metric.value.incrementAndGet())
        override def decrement(): Unit = gauges.foreach(_.metric.value.decrementAndGet())
        override def destroy(): Unit = gauges.foreach(remove)
      }

      override def createGaugeDouble(descriptor: Descriptor): GaugeDouble = new GaugeDouble {
        private val gauges = parts(descriptor, gauge(() => new DoubleGauge))
        override def set(value: Double): Unit = gauges.foreach(_.metric.value = value)
        override def destroy(): Unit = gauges.foreach(remove)
      }

      // The returned lambda is the gauge's destroy. Its value is read from the provider each time
      // the registry reports.
      override def createProvidingGaugeLong(descriptor: Descriptor, valueProvider: LongValueProvider): ProvidingGaugeLong = {
        val gauges = parts(descriptor, gauge(() => new Gauge[Long] { override def getValue: Long = valueProvider.currentValue() }))
        () => gauges.foreach(remove)
      }

      override def createProvidingGaugeDouble(descriptor: Descriptor, valueProvider: DoubleValueProvider): ProvidingGaugeDouble = {
        val gauges = parts(descriptor, gauge(() => new Gauge[Double] { override def getValue: Double = valueProvider.currentValue() }))
        () => gauges.foreach(remove)
      }

      override def createRate(descriptor: Descriptor): Rate = new Rate {
        private val meters = parts(descriptor, name => registry.meter(name))
        override def mark(n: Long): Unit = meters.foreach(_.metric.mark(n))
        override def destroy(): Unit = meters.foreach(remove)
      }

      override def createRecorder(descriptor: Descriptor): Recorder = new Recorder {
        private val histograms = parts(descriptor, name => registry.histogram(name))
        override def record(value: Long): Unit = histograms.foreach(_.metric.update(value))
        override def destroy(): Unit = histograms.foreach(remove)
      }
    }

  /**
   * Metrics of identities shared by many actors (class, group, tag) stay when one of them goes.
   */
  private def remove(part: Part[_]): Unit = if (part.destroyable) registry.remove(part.name)

  /**
   * The event is created per descriptor and severity as a lambda. Destroying one event affects
   * only that event.
   */
  private def eventsFor(identities: Seq[Identity]): EventFactory =
    if (!enabled) EventFactory.NONE
    else (descriptor: Descriptor, severity: Event.Severity) => new Event {
      private val destroyed = new AtomicBoolean(false)
      // Names are resolved once, when the event is created, and each name is paired with its
      // identity's destroyable flag.
      private val names = identities.map(identity => identityName(identity) -> identity.isDestroyable)

      /**
       * As for metrics, destroying leaves the names of identities shared by many actors firing.
       */
      override def fire(data: java.util.Map[String, AnyRef]): Unit =
        // Before destroy, every name logs one line. After destroy, only the non-destroyable names
        // still do.
        for ((name, destroyable) <- names if !(destroyable && destroyed.get)) {
          val line = s"${descriptor.getName} [$name] $data"
          severity match {
            case Event.Severity.INFO    => eventLogger.info(line)
            case Event.Severity.WARNING => eventLogger.warn(line)
            case Event.Severity.ERROR   => eventLogger.error(line)
          }
        }

      override def destroy(): Unit = destroyed.set(true)
    }

  /**
   * Stops the reporter, which reports once more as it stops; later calls do nothing.
   */
  def shutdown(): Unit =
    // compareAndSet lets only the first call stop the reporter. It also does nothing when no
    // reporter was configured.
    if (stopped.compareAndSet(false, true)) reporter.foreach(_.stop())
}

object CinnamonBackends {
  /**
   * One registry entry of a metric: its name, the Dropwizard metric, and whether destroy may
   * remove it.
   */
  private final case class Part[M](name: String, metric: M, destroyable: Boolean)

  private final class LongGauge extends Gauge[Long] {
    val value = new AtomicLong
    override def getValue: Long = value.get
  }

  private final class DoubleGauge extends Gauge[Double] {
    @volatile var value = 0d
    override def getValue: Double = value
  }

  def starter(cinnamonMeta: CinnamonMeta, config: Config, loggingProvider: LoggingProvider): () => CinnamonBackends =
    () => new CinnamonBackends(cinnamonMeta, config, loggingProvider)

  /**
   * Accepts null, so shutdown can be called even when no backends were started.
   */
  def shutdown(backends: CinnamonBackends): Unit = if (backends != null) backends.shutdown()

  /**
   * Category and name of each visible ancestor from the root down, then those of the identity
   * itself, visible or not, e.g. `metrics.akka.systems.sys.actors./user/a`.
   */
  private def identityName(identity: Identity): String = identityParts(identity).mkString(".")

  /**
   * The identity's own parts are always added, visible or not. Its ancestors add theirs only if
   * visible, and each ancestor is added after its own parents.
   */
  private def identityParts(identity: Identity): List[String] =
    if (identity == null) Nil else visibleParts(identity.getParent) ++ ownParts(identity)

  private def visibleParts(identity: Identity): List[String] =
    if (identity == null) Nil
    else visibleParts(identity.getParent) ++ (if (identity.isVisible) ownParts(identity) else Nil)

  /**
   * A null or empty category is skipped, and so is a null entity name, so an identity with neither
   * adds nothing.
   */
  private def ownParts(identity: Identity): List[String] =
    Option(identity.getCategory).filter(_.nonEmpty).toList ++ Option(identity.getEntityName).toList

  /**
   * The identity's name, the descriptor's key, then its tags as `key=value`, sorted.
   */
  private def metricName(identity: Identity, descriptor: Descriptor): String = {
    // Tags sort by key, then value. For example, tags b=2 and a=1 give "a=1.b=2" after the
    // descriptor's key.
    val tags = descriptor.getTags.asScala.toSeq.sorted.map { case (k, v) => s"$k=$v" }
    (identityParts(identity) ++ (descriptor.getKey +: tags)).mkString(".")
  }
}

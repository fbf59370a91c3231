/*
 * Declares the metric kinds a MetricFactory creates, each with a shared NONE instance whose
 * methods do nothing. The no-argument helpers of Counter and Rate delegate to the Long overloads
 * with 1, so an implementation only overrides those. Providing gauges take no values from callers;
 * the factory receives a value provider instead. MetricFactory.NONE hands out these NONE
 * instances, so code built on it can call every method without checking whether metrics are
 * enabled.
 */
package com.calvotor.cinnamon.metric

import com.calvotor.cinnamon.meta.Descriptor

/**
 * A metric reported for one identity. Destroying it releases it in the backend.
 */
trait Metric {
  def destroy(): Unit
}

trait Counter extends Metric {
  /**
   * Delegates with n = 1; decrement works the same way, so implementations need only the Long
   * overloads.
   */
  def increment(): Unit = increment(1L)
  def increment(n: Long): Unit
  def decrement(): Unit = decrement(1L)
  def decrement(n: Long): Unit
}

object Counter {
  val NONE: Counter = new Counter {
    override def increment(n: Long): Unit = ()
    override def decrement(n: Long): Unit = ()
    override def destroy(): Unit = ()
  }
}

/**
 * Unlike Counter, increment and decrement here take no step and have no default body, so each
 * implementation supplies them.
 */
trait GaugeLong extends Metric {
  def set(value: Long): Unit
  def increment(): Unit
  def decrement(): Unit
}

object GaugeLong {
  val NONE: GaugeLong = new GaugeLong {
    override def set(value: Long): Unit = ()
    override def increment(): Unit = ()
    override def decrement(): Unit = ()
    override def destroy(): Unit = ()
  }
}

trait GaugeDouble extends Metric {
  def set(value: Double): Unit
}

/**
 * The double gauge can only be set; it has no increment or decrement.
 */
object GaugeDouble {
  val NONE: GaugeDouble = new GaugeDouble {
    override def set(value: Double): Unit = ()
    override def destroy(): Unit = ()
  }
}

/**
 * Supplies the value of a providing gauge each time the gauge is reported.
 */
trait LongValueProvider {
  def currentValue(): Long
}

trait DoubleValueProvider {
  def currentValue(): Double
}

/**
 * A gauge whose value is read from its provider when it is reported.
 */
trait ProvidingGaugeLong extends Metric

object ProvidingGaugeLong {
  /**
   * ProvidingGaugeLong has destroy as its only abstract method, so a lambda that does nothing is
   * enough.
   */
  val NONE: ProvidingGaugeLong = () => ()
}

trait ProvidingGaugeDouble extends Metric

object ProvidingGaugeDouble {
  val NONE: ProvidingGaugeDouble = () => ()
}

trait Rate extends Metric {
  def mark(): Unit = mark(1L)
  def mark(n: Long): Unit
}

object Rate {
  val NONE: Rate = new Rate {
    override def mark(n: Long): Unit = ()
    override def destroy(): Unit = ()
  }
}

trait Recorder extends Metric {
  def record(value: Long): Unit
}

object Recorder {
  val NONE: Recorder = new Recorder {
    override def record(value: Long): Unit = ()
    override def destroy(): Unit = ()
  }
}

/**
 * Creates the metrics of one identity (or of several, fanned out).
 */
trait MetricFactory {
  def createCounter(descriptor: Descriptor): Counter
  def createGaugeLong(descriptor: Descriptor): GaugeLong
  def createGaugeDouble(descriptor: Descriptor): GaugeDouble
  def createProvidingGaugeLong(descriptor: Descriptor, valueProvider: LongValueProvider): ProvidingGaugeLong
  def createProvidingGaugeDouble(descriptor: Descriptor, valueProvider: DoubleValueProvider): ProvidingGaugeDouble
  def createRate(descriptor: Descriptor): Rate
  def createRecorder(descriptor: Descriptor): Recorder
}

object MetricFactory {
  /**
   * Every method ignores its arguments, including the value provider, so nothing is ever read or
   * reported through it.
   */
  val NONE: MetricFactory = new MetricFactory {
    override def createCounter(descriptor: Descriptor): Counter = Counter.NONE
    override def createGaugeLong(descriptor: Descriptor): GaugeLong = GaugeLong.NONE
    override def createGaugeDouble(descriptor: Descriptor): GaugeDouble = GaugeDouble.NONE
    override def createProvidingGaugeLong(descriptor: Descriptor, valueProvider: LongValueProvider): ProvidingGaugeLong = ProvidingGaugeLong.NONE
    override def createProvidingGaugeDouble(descriptor: Descriptor, valueProvider: DoubleValueProvider): ProvidingGaugeDouble = ProvidingGaugeDouble.NONE
    override def createRate(descriptor: Descriptor): Rate = Rate.NONE
    override def createRecorder(descriptor: Descriptor): Recorder = Recorder.NONE
  }
}

/*
 * Declares, without implementing, the creation methods for eight metric kinds that CinnamonMetrics
 * inherits, so every scoped metrics instance from that extension offers the same set. Each kind
 * follows one overload pattern: a name alone, a name with tags, a name with hints, or both, each
 * in Scala and java.util collection forms, plus a single Descriptor-based variant. The two
 * providing gauges also take a value provider, placed right after the name or descriptor. No state
 * or call order is declared here, and what an overload returns for a repeated name is left to
 * subclasses.
 */
package com.calvotor.cinnamon.akka

import com.calvotor.cinnamon.meta.Descriptor
import com.calvotor.cinnamon.metric.{Counter, DoubleValueProvider, GaugeDouble, GaugeLong, LongValueProvider, ProvidingGaugeDouble, ProvidingGaugeLong, Rate, Recorder}

/**
 * Cinnamon Metrics factory methods implemented in the corresponding metric recorder for each Akka class.
 */
abstract class CinnamonMetricsFactory {

  /**
   * Simplest form, with no tags or hints parameter, so any defaults come from the implementing
   * subclass.
   */
  def createCounter(name: String): Counter
  def createCounter(name: String, tags: Map[String, String]): Counter
  /**
   * Java-collection twin of the previous overload; the two differ only in parameter type, so a
   * Scala caller passing an immutable Map gets the Scala version at compile time.
   */
  def createCounter(name: String, tags: java.util.Map[String, String]): Counter
  /**
   * Hints are a set of strings kept apart from tags; because Set[String] and Map[String, String]
   * are distinct types, the name-with-hints and name-with-tags overloads never clash.
   */
  def createCounter(name: String, hints: Set[String]): Counter
  def createCounter(name: String, hints: java.util.Set[String]): Counter
  /**
   * Tags and hints must both be Scala or both be java.util collections; there is no mixed
   * overload, so a caller holding a Java map and a Scala set has to convert one of them.
   */
  def createCounter(name: String, tags: Map[String, String], hints: Set[String]): Counter
  def createCounter(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): Counter
  /**
   * Takes a Descriptor in place of the separate name, tags and hints parameters.
   */
  def createCounter(descriptor: Descriptor): Counter

  /**
   * Double and long gauges repeat the Counter overload set exactly, eight methods each.
   */
  def createGaugeDouble(name: String): GaugeDouble
  def createGaugeDouble(name: String, tags: Map[String, String]): GaugeDouble
  def createGaugeDouble(name: String, tags: java.util.Map[String, String]): GaugeDouble
  def createGaugeDouble(name: String, hints: Set[String]): GaugeDouble
  def createGaugeDouble(name: String, hints: java.util.Set[String]): GaugeDouble
  def createGaugeDouble(name: String, tags: Map[String, String], hints: Set[String]): GaugeDouble
  def createGaugeDouble(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): GaugeDouble
  def createGaugeDouble(descriptor: Descriptor): GaugeDouble

  def createGaugeLong(name: String): GaugeLong
  def createGaugeLong(name: String, tags: Map[String, String]): GaugeLong
  def createGaugeLong(name: String, tags: java.util.Map[String, String]): GaugeLong
  def createGaugeLong(name: String, hints: Set[String]): GaugeLong
  def createGaugeLong(name: String, hints: java.util.Set[String]): GaugeLong
  def createGaugeLong(name: String, tags: Map[String, String], hints: Set[String]): GaugeLong
  def createGaugeLong(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): GaugeLong
  def createGaugeLong(descriptor: Descriptor): GaugeLong

  /**
   * Unlike the plain gauges, a providing gauge is given a LongValueProvider at creation, always as
   * the parameter right after the name.
   */
  def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider): ProvidingGaugeLong
  def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, tags: Map[String, String]): ProvidingGaugeLong
  def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, tags: java.util.Map[String, String]): ProvidingGaugeLong
  def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, hints: Set[String]): ProvidingGaugeLong
  def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, hints: java.util.Set[String]): ProvidingGaugeLong
  def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, tags: Map[String, String], hints: Set[String]): ProvidingGaugeLong
  def createProvidingGaugeLong(name: String, valueProvider: LongValueProvider, tags: java.util.Map[String, String], hints: java.util.Set[String]): ProvidingGaugeLong
  /**
   * The provider follows the Descriptor here, keeping the same provider-second order as the
   * name-based overloads.
   */
  def createProvidingGaugeLong(descriptor: Descriptor, valueProvider: LongValueProvider): ProvidingGaugeLong

  /**
   * Same overload pattern as the long providing gauge, with a DoubleValueProvider instead.
   */
  def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider): ProvidingGaugeDouble
  def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, tags: Map[String, String]): ProvidingGaugeDouble
  def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, tags: java.util.Map[String, String]): ProvidingGaugeDouble
  def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, hints: Set[String]): ProvidingGaugeDouble
  def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, hints: java.util.Set[String]): ProvidingGaugeDouble
  def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, tags: Map[String, String], hints: Set[String]): ProvidingGaugeDouble
  def createProvidingGaugeDouble(name: String, valueProvider: DoubleValueProvider, tags: java.util.Map[String, String], hints: java.util.Set[String]): ProvidingGaugeDouble
  def createProvidingGaugeDouble(descriptor: Descriptor, valueProvider: DoubleValueProvider): ProvidingGaugeDouble

  /**
   * Rate, Recorder and Timer each repeat the Counter overload set exactly, eight methods apiece.
   */
  def createRate(name: String): Rate
  def createRate(name: String, tags: Map[String, String]): Rate
  def createRate(name: String, tags: java.util.Map[String, String]): Rate
  def createRate(name: String, hints: Set[String]): Rate
  def createRate(name: String, hints: java.util.Set[String]): Rate
  def createRate(name: String, tags: Map[String, String], hints: Set[String]): Rate
  def createRate(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): Rate
  def createRate(descriptor: Descriptor): Rate

  def createRecorder(name: String): Recorder
  def createRecorder(name: String, tags: Map[String, String]): Recorder
  def createRecorder(name: String, tags: java.util.Map[String, String]): Recorder
  def createRecorder(name: String, hints: Set[String]): Recorder
  def createRecorder(name: String, hints: java.util.Set[String]): Recorder
  def createRecorder(name: String, tags: Map[String, String], hints: Set[String]): Recorder
  def createRecorder(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): Recorder
  def createRecorder(descriptor: Descriptor): Recorder

  /**
   * Timer is not in the metric import list, so it resolves through this package's scope.
   */
  def createTimer(name: String): Timer
  def createTimer(name: String, tags: Map[String, String]): Timer
  def createTimer(name: String, tags: java.util.Map[String, String]): Timer
  def createTimer(name: String, hints: Set[String]): Timer
  def createTimer(name: String, hints: java.util.Set[String]): Timer
  def createTimer(name: String, tags: Map[String, String], hints: Set[String]): Timer
  def createTimer(name: String, tags: java.util.Map[String, String], hints: java.util.Set[String]): Timer
  def createTimer(descriptor: Descriptor): Timer
}

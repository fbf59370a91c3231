package com.calvotor.cinnamon.akka

import akka.actor._
import cinnamon.akka.DefaultCinnamonMetrics
import com.calvotor.cinnamon.meta.Identity

/**
 * Entry point to the Cinnamon Metrics API.
 *
 * The CinnamonMetrics extension provides general factories to create metric recorders of common kinds.
 *
 * The CinnamonMetrics extension also provides metric recorder factories specific to Akka. These
 * factories allow the tracking of metrics derived from the internal behavior of Actors, Actor Systems,
 * Dispatchers, Routers, etc.
 *
 * Metrics are identified by their names. To create multiple instances of the same metric for
 * different entities, you can add instance identifiers as tags. Example:
 * {{{
 *
 *   val stockCounter = CinnamonMetrics(system).createCounter("stock-changes")
 *
 *   // increment the counter related to the "stockA" stock
 *   stockCounter.increment(Map("stock" -> "stockA"))
 *
 *   // increment the counter related to the "stockB" stock
 *   stockCounter.increment(Map("stock" -> "stockB"))
 * }}}
 *
 * You can get instances of this extension as the following:
 * {{{
 *   // Extract the extension from an implicit ActorSystem
 *   val cinnamonMetrics1 = CinnamonMetrics(system)
 *
 *   // Extract the extension from an ActorContext
 *   val cinnamonMetrics2 = CinnamonMetrics(context)
 * }}}
 */
abstract class CinnamonMetrics extends CinnamonMetricsFactory with Extension {
  /**
   * Returns a factory whose metrics are attributed to the given actor.
   */
  def metricsFor(actorRef: ActorRef): CinnamonMetrics
  def metricsForSystem(): CinnamonMetrics
  def metricsForApplication(): CinnamonMetrics
  /**
   * Scopes metrics to an arbitrary Identity, for entities that are neither actor, system nor
   * application.
   */
  def metricsFor(identity: Identity): CinnamonMetrics
}

object CinnamonMetrics extends ExtensionId[CinnamonMetrics] with ExtensionIdProvider {
  /**
   * Created once per ActorSystem by Akka and shared by all lookups on that system.
   */
  override def createExtension(system: ExtendedActorSystem): CinnamonMetrics = DefaultCinnamonMetrics(system)
  /**
   * Declared with the exact extension type, unlike the wider type CinnamonEvents.lookup returns.
   */
  override def lookup(): ExtensionId[CinnamonMetrics] = CinnamonMetrics

  /**
   * Always scoped to the calling actor via context.self, unlike the system-wide lookup.
   */
  def apply(context: ActorContext): CinnamonMetrics = CinnamonMetrics(context.system).metricsFor(context.self)

  /**
   * Java API: retrieve the CinnamonMetrics extension for the given system.
   */
  override def get(system: ActorSystem): CinnamonMetrics = super.get(system)

  /**
   * Java API: retrieve the CinnamonMetrics extension for the given context.
   */
  def get(context: ActorContext): CinnamonMetrics = CinnamonMetrics(context)
}

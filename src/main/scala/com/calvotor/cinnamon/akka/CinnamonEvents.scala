package com.calvotor.cinnamon.akka

import akka.actor._
import cinnamon.akka.DefaultCinnamonEvents
import com.calvotor.cinnamon.meta.Identity

/**
 * Entry point to the Cinnamon Events API.
 *
 * The CinnamonEvents extension provides general factories to create events of common kinds.
 *
 * The CinnamonEvents extension also provides events factories specific to actors. These
 * factories allow the tracking of events by any Akka ActorRef.
 *
 * Events are identified by their names. To create multiple instances of an event
 * for different entities, you can add instance identifiers as tags. Example:
 * {{{
 *   val orderEvent = CinnamonEvents(system).createWarningEvent("catalog")
 *
 *   // send an event related to the "water" item in the "catalog".
 *   orderEvent.fire(Map("itemId" -> "water"))
 *
 *   // send an event related to the "beverage" category in the "catalog".
 *   orderEvent.fire(Map("categoryId" -> "beverage"))
 * }}}
 *
 * You can get instances of this extension as the following:
 * {{{
 *   // Extract the extension from an implicit ActorSystem
 *   val cinnamonEvents1 = CinnamonEvents(system)
 *
 *   // Extract the extension from an ActorContext
 *   val cinnamonEvents2 = CinnamonEvents(context)
 * }}}
 */
abstract class CinnamonEvents extends CinnamonEventsFactory with Extension {
  /**
   * Returns a factory whose events are attributed to the given actor, not to the whole system.
   */
  def eventsFor(actorRef: ActorRef): CinnamonEvents
  def eventsForSystem(): CinnamonEvents
  /**
   * Same factories, scoped to the application rather than to the actor system.
   */
  def eventsForApplication(): CinnamonEvents
  def eventsFor(identity: Identity): CinnamonEvents
}

object CinnamonEvents extends ExtensionId[CinnamonEvents] with ExtensionIdProvider {
  /**
   * Akka creates an extension once per ActorSystem, so every lookup on the same system shares this
   * instance.
   */
  override def createExtension(system: ExtendedActorSystem): CinnamonEvents = DefaultCinnamonEvents(system)
  /**
   * Returning this object lets Akka load the extension from configuration through
   * ExtensionIdProvider.
   */
  override def lookup(): ExtensionId[_ <: Extension] = CinnamonEvents

  /**
   * Unlike the system-level lookup, this always scopes events to the calling actor via
   * context.self.
   */
  def apply(context: ActorContext): CinnamonEvents = CinnamonEvents(context.system).eventsFor(context.self)

  /**
   * Java API: retrieve the CinnamonEvents extension for the given system.
   */
  override def get(system: ActorSystem): CinnamonEvents = super.get(system)

  /**
   * Java API: retrieve the CinnamonEvents extension for the given context.
   */
  def get(context: ActorContext): CinnamonEvents = CinnamonEvents(context)
}

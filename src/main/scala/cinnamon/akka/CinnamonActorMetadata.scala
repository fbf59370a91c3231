/*
 * Decides which instrument set, if any, an actor gets from its report settings, builds it, and
 * attaches it to the actor through ActorMetadata. attachTo reads the actor's tags and calls
 * createInstruments, which returns null when there is nothing to report. That covers missing
 * settings, an empty reportBy, and routers whose settings disable router reporting. A single
 * reportBy identity gives one backend; several give metrics and events that fan out to all
 * identities, and the first identity becomes the connection identity. The extract and remove
 * helpers narrow whatever is attached to the expected instrument type and answer null otherwise.
 */
package cinnamon.akka

import akka.actor.ActorRef
import cinnamon.backend.CinnamonBackends
import cinnamon.instrument.akka.ActorMetadata
import com.calvotor.cinnamon.meta.Identity

import scala.collection.concurrent.TrieMap

/**
 * Abstraction that models Actor metadata.
 */
class CinnamonActorMetadata(akkaMeta: AkkaMeta, metadata: ActorMetadata, actorConfiguration: ActorConfiguration, backends: CinnamonBackends) {
  /**
   * Keyed by actor identity and filled only for non-destroyable identities on the single-reportBy,
   * non-router path. Actors that map to the same identity therefore share metrics and events.
   */
  private val instrumentCache = TrieMap.empty[Identity, ActorInstruments]

  def attachTo(actorRef: ActorRef, dispatcherIdentity: Identity): Unit = {
    if (metadata.canHaveMetadata(actorRef)) {
      val tags = ActorMetadata.getActorTags(actorRef)
      val instruments = createInstruments(actorRef, metadata.actorClass(actorRef), tags, dispatcherIdentity)
      // instruments can be null here when createInstruments declines, and it is passed on as is.
      metadata.attachTo(actorRef, instruments)
    }
  }

  def createInstruments(actorRef: ActorRef, actorClass: Class[_], tags: Set[String], dispatcherIdentity: Identity): CinnamonInstruments = {
    val settings = actorConfiguration.getActorReportSettings(actorRef, actorClass, tags)
    // A null settings object and an empty reportBy both fall through to the final null, so the
    // actor gets no instruments.
    if (settings != null && !settings.reportBy.isEmpty) {
      val isRouter = metadata.isRouter(actorRef)
      if (!isRouter) {
        if (settings.reportBy.size == 1) {
          val identity = akkaMeta.ActorIdentity(settings.reportBy.head, actorClass, dispatcherIdentity)
          getOrCreateActorInstruments(identity, actorRef, settings)
        } else {
          val identities = new java.util.ArrayList[Identity](settings.reportBy.size)
          settings.reportBy.foreach(reportBy ⇒ identities.add(akkaMeta.ActorIdentity(reportBy, actorClass, dispatcherIdentity)))
          // The identities are added in reportBy iteration order. For example, reportBy of two
          // entries gives a list of two identities, and the first of them is used as the
          // connection identity.
          val connectionIdentity = identities.get(0)

          new ActorInstruments(
            akkaMeta, actorRef,
            backends.metricsFor(identities), backends.eventsFor(identities),
            settings, connectionIdentity, backends
          )
        }
      } else if (settings.routers) {
        if (settings.reportBy.size == 1) {
          val routerIdentity = akkaMeta.RouterIdentity(settings.reportBy.head, actorClass, dispatcherIdentity)
          new RouterInstruments(routerIdentity, akkaMeta, backends.metricsFor(routerIdentity), backends, settings.messageType)
        } else {
          val identities = new java.util.ArrayList[Identity](settings.reportBy.size)
          settings.reportBy.foreach(reportBy ⇒ identities.add(akkaMeta.RouterIdentity(reportBy, actorClass, dispatcherIdentity)))
          val routerIdentity = identities.get(0)
          new RouterInstruments(routerIdentity, akkaMeta, backends.metricsFor(identities), backends, settings.messageType)
        }
      } else null
    } else null
  }

  def extractRouterInstrumentsFrom(actorRef: ActorRef): RouterInstruments =
    metadata.extractFrom(actorRef) match {
      case r: RouterInstruments ⇒ r
      case _                    ⇒ null
    }

  def extractActorInstrumentsFrom(actorRef: ActorRef): ActorInstruments =
    metadata.extractFrom(actorRef) match {
      case a: ActorInstruments ⇒ a
      case _                   ⇒ null
    }

  def removeFrom(actorRef: ActorRef): CinnamonInstruments =
    metadata.removeFrom(actorRef) match {
      case a: ActorInstruments  ⇒ a
      case r: RouterInstruments ⇒ r
      case _                    ⇒ null
    }

  // Destroyable identities get fresh instruments; others share the cached metrics and events.
  private def getOrCreateActorInstruments(identity: Identity, actorRef: ActorRef, settings: ActorReportSettings): ActorInstruments =
    if (identity.isDestroyable) new ActorInstruments(akkaMeta, actorRef, backends.metricsFor(identity), backends.eventsFor(identity), settings, identity, backends)
    else if (instrumentCache.contains(identity)) new ActorInstruments(instrumentCache(identity), actorRef)
    else instrumentCache.getOrElseUpdate(
      identity,
      new ActorInstruments(akkaMeta, actorRef, backends.metricsFor(identity), backends.eventsFor(identity), settings, identity, backends)
    )
}

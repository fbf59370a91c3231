/*
 * Creates the ask-pattern instruments for an actor and stores, reads back or removes them through
 * ActorMetadata. attachTo checks that the actor can carry metadata, reads its tags and calls
 * createInstruments. createInstruments picks the report settings for the actor and builds one
 * identity for each ReportBy entry. A single identity goes through a TrieMap cache that concurrent
 * callers share, while several identities get a fresh uncached instrument set.
 */
package cinnamon.akka.pattern

import cinnamon.akka.ReportBy
import cinnamon.backend.CinnamonBackends
import cinnamon.instrument.akka.ActorMetadata
import com.calvotor.cinnamon.meta.Identity
import scala.collection.concurrent.TrieMap
import akka.actor.ActorRef

class CinnamonAskPatternMetadata(askPatternMeta: AskPatternMeta,
                                metadata: ActorMetadata, askPatternConfiguration: AskPatternConfiguration, backends: CinnamonBackends) {
  import askPatternMeta._

  /**
   * Holds instruments only for identities that are not destroyable, keyed by identity, and entries
   * are never evicted.
   */
  private val instrumentCache = TrieMap.empty[Identity, AskPatternInstruments]

  def attachTo(actorRef: ActorRef): Unit = {
    if (metadata.canHaveMetadata(actorRef)) {
      val tags = ActorMetadata.getActorTags(actorRef)
      val instruments = createInstruments(actorRef, metadata.actorClass(actorRef), tags, systemIdentity)
      // A null result means no settings or no ReportBy entries apply, so nothing is attached.
      if (instruments != null) metadata.attachTo(actorRef, instruments)
    }
  }

  def createInstruments(actorRef: ActorRef, actorClass: Class[_], tags: Set[String], systemIdentity: Identity): AskPatternInstruments = {
    val settings = askPatternConfiguration.getAskPatternReportSettings(actorRef, actorClass, tags)

    // Null settings and an empty reportBy both mean this actor is not reported on.
    if (settings == null || settings.reportBy.isEmpty) { null }
    else {

      if (settings.reportBy.size == 1) {
        val identity = ActorIdentity(settings.reportBy.head, actorClass, systemIdentity)
        getOrCreateActorInstruments(identity, actorRef, settings)
      } else {
        val identities = new java.util.ArrayList[Identity](settings.reportBy.size)
        settings.reportBy.foreach((reportBy: ReportBy) => identities.add(ActorIdentity(reportBy, actorClass, systemIdentity)))
        // The first identity, in reportBy iteration order, serves as the connection identity,
        // while metrics and events cover all identities.
        val connectionIdentity = identities.get(0)
        new AskPatternInstruments(askPatternMeta, actorRef, backends.metricsFor(identities), backends.eventsFor(identities), settings, connectionIdentity, backends)
      }
    }
  }

  def extractAskPatternInstrumentsFrom(actorRef: ActorRef): AskPatternInstruments = {
    metadata.extractFrom(actorRef) match {
      // Any other stored metadata, or none, yields null, so callers must null-check.
      case i: AskPatternInstruments ⇒ i
      case _                        ⇒ null
    }
  }

  def removeFrom(actorRef: ActorRef): AskPatternInstruments = {
    metadata.removeFrom(actorRef) match {
      case i: AskPatternInstruments ⇒ i
      case _                        ⇒ null
    }
  }

  /*
   * Returns an existing instruments for the given identity if it exists, or creates a new one. The instruments
   * for destroyable actors are never cached, whereas the instruments for non-destroyable actors are cached forever.
   */
  private def getOrCreateActorInstruments(identity: Identity, actorRef: ActorRef, settings: AskPatternReportSettings): AskPatternInstruments =
    if (identity.isDestroyable) new AskPatternInstruments(askPatternMeta, actorRef, backends.metricsFor(identity), backends.eventsFor(identity), settings, identity, backends)
    else if (instrumentCache.contains(identity)) new AskPatternInstruments(instrumentCache(identity), actorRef)
    else instrumentCache.getOrElseUpdate(identity, new AskPatternInstruments(askPatternMeta, actorRef, backends.metricsFor(identity), backends.eventsFor(identity), settings, identity, backends))
}

/*
 * Creates custom events scoped to an actor, the system, the application or any identity. Each
 * scoping method returns a new DefaultCinnamonEvents bound to a different EventFactory, and the
 * create methods wrap that factory's events at a fixed severity. The companion apply picks the
 * first instrumentation registered on the actor system. It falls back to the no-op
 * EmptyCinnamonEvents, with a logged warning, when none is found or the lookup throws.
 */
package cinnamon.akka

import akka.actor.{ ActorRef, ExtendedActorSystem }
import com.calvotor.cinnamon.akka.{ CinnamonEvent, CinnamonEvents }
import com.calvotor.cinnamon.event.Event
import com.calvotor.cinnamon.meta.{ Descriptor, Identity }

final class DefaultCinnamonEvents(instrumentation: CinnamonActorInstrumentation, eventFactory: com.calvotor.cinnamon.event.EventFactory) extends CinnamonEvents {
  import instrumentation.akkaMeta._

  private val log = instrumentation.logging.get(classOf[DefaultCinnamonEvents])

  /**
   * For an actor with ActorInstruments attached, its own event factory is used so the events are
   * recorded against that actor. Any other actor gets a warning and the no-op events.
   */
  override def eventsFor(actorRef: ActorRef): CinnamonEvents = {
    instrumentation.actorMetadata.extractActorInstrumentsFrom(actorRef) match {
      case null ⇒
        log.warn(s"Actor [${actorRef.path}] is not instrumented. Custom events will not be recorded.")
        EmptyCinnamonEvents

      case actorInstruments ⇒
        new DefaultCinnamonEvents(instrumentation, actorInstruments.eventFactory)
    }
  }

  /**
   * Delegates to the identity overload, so the result uses the backend events for the system
   * identity rather than this instance's factory.
   */
  override def eventsForSystem(): CinnamonEvents = eventsFor(instrumentation.akkaMeta.systemIdentity)

  override def eventsForApplication(): CinnamonEvents = eventsFor(instrumentation.akkaMeta.applicationIdentity)

  override def eventsFor(identity: Identity): CinnamonEvents =
    new DefaultCinnamonEvents(instrumentation, instrumentation.backends.eventsFor(identity))

  override def createInfoEvent(name: String): CinnamonEvent =
    createEvent(descriptor(name), Event.Severity.INFO)

  override def createWarningEvent(name: String): CinnamonEvent =
    createEvent(descriptor(name), Event.Severity.WARNING)

  override def createErrorEvent(name: String): CinnamonEvent =
    createEvent(descriptor(name), Event.Severity.ERROR)

  override def createInfoEvent(descriptor: Descriptor): CinnamonEvent =
    createEvent(descriptor, Event.Severity.INFO)

  override def createWarningEvent(descriptor: Descriptor): CinnamonEvent =
    createEvent(descriptor, Event.Severity.WARNING)

  override def createErrorEvent(descriptor: Descriptor): CinnamonEvent =
    createEvent(descriptor, Event.Severity.ERROR)

  private def createEvent(descriptor: Descriptor, severity: Event.Severity): CinnamonEvent =
    new CinnamonEvent(eventFactory.createEvent(descriptor, severity))

  private def descriptor(name: String): Descriptor =
    // Key and name are both the given string. For example, "cache-miss" gives key "cache-miss" and
    // name "cache-miss" under the custom events group.
    new Descriptor.Builder().withKey(name).withName(name).withGroupName(eventsGroupName).build()

  /**
   * Declared after descriptor but initialised during construction, so it is set before any method
   * call can reach descriptor.
   */
  private val eventsGroupName = CustomEventsDescriptor.GroupName
}

object DefaultCinnamonEvents {
  def apply(system: ExtendedActorSystem): CinnamonEvents =
    try {
      // When several instrumentations are registered, only the first one is used.
      CinnamonActorInstrumentation.getAllFrom(system).headOption match {
        case None ⇒
          system.log.warning("Cinnamon is not enabled for actor system [{}]. Custom events will not be recorded.", system.name)
          EmptyCinnamonEvents

        case Some(instrumentation) ⇒
          new DefaultCinnamonEvents(instrumentation, instrumentation.backends.eventsFor(instrumentation.akkaMeta.systemIdentity))
      }
    } catch {
      // Any Throwable from the lookup or from construction ends in a logged warning and the no-op
      // events instead of reaching the caller.
      case _: Throwable ⇒
        system.log.warning("Cannot access Cinnamon from actor system [{}]. Is the Cinnamon agent enabled?", system.name)
        EmptyCinnamonEvents
    }
}

/**
 * Every scoping method returns this object and every create method wraps Event.NONE, so callers
 * can chain calls without null checks.
 */
object EmptyCinnamonEvents extends CinnamonEvents {
  override def eventsFor(actorRef: ActorRef): CinnamonEvents = EmptyCinnamonEvents

  override def eventsForSystem(): CinnamonEvents = EmptyCinnamonEvents

  override def eventsForApplication(): CinnamonEvents = EmptyCinnamonEvents

  override def eventsFor(identity: Identity): CinnamonEvents = EmptyCinnamonEvents

  override def createInfoEvent(name: String): CinnamonEvent = new CinnamonEvent(Event.NONE)

  override def createWarningEvent(name: String): CinnamonEvent = new CinnamonEvent(Event.NONE)

  override def createErrorEvent(name: String): CinnamonEvent = new CinnamonEvent(Event.NONE)

  override def createInfoEvent(descriptor: Descriptor): CinnamonEvent = new CinnamonEvent(Event.NONE)

  override def createWarningEvent(descriptor: Descriptor): CinnamonEvent = new CinnamonEvent(Event.NONE)

  override def createErrorEvent(descriptor: Descriptor): CinnamonEvent = new CinnamonEvent(Event.NONE)
}

/*
 * Defines the event interface and its do-nothing fallbacks. An EventFactory turns a descriptor and
 * a severity into an Event, and the three create helpers only fix the severity before delegating
 * to createEvent.
 */
package com.calvotor.cinnamon.event

import com.calvotor.cinnamon.meta.Descriptor

/**
 * An event reported for one identity. Each fire reports the given data once.
 */
trait Event {
  def fire(data: java.util.Map[String, AnyRef]): Unit
  def destroy(): Unit
}

object Event {
  sealed abstract class Severity
  object Severity {
    case object INFO extends Severity
    case object WARNING extends Severity
    case object ERROR extends Severity
  }

  val NONE: Event = new Event {
    override def fire(data: java.util.Map[String, AnyRef]): Unit = ()
    override def destroy(): Unit = ()
  }
}

trait EventFactory {
  def createEvent(descriptor: Descriptor, severity: Event.Severity): Event
  def createInfo(descriptor: Descriptor): Event = createEvent(descriptor, Event.Severity.INFO)
  def createWarning(descriptor: Descriptor): Event = createEvent(descriptor, Event.Severity.WARNING)
  def createError(descriptor: Descriptor): Event = createEvent(descriptor, Event.Severity.ERROR)
}

object EventFactory {
  /**
   * A lambda over createEvent, the factory's only abstract method; every severity yields the
   * shared Event.NONE, whose fire and destroy do nothing.
   */
  val NONE: EventFactory = (_: Descriptor, _: Event.Severity) => Event.NONE
}

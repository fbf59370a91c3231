package com.calvotor.cinnamon.akka

import com.calvotor.cinnamon.event.Event
import scala.annotation.varargs

/**
 * API for Cinnamon Events.
 */
class CinnamonEvent(event: Event) {
  import cinnamon.compat.CollectionConverters._

  def fire(data: (String, AnyRef)*): Unit =
    // toMap keeps the last value when a key repeats, so duplicate keys collapse to one entry.
    event.fire(data.toMap.asJava)

  def fire(data: Map[String, AnyRef]): Unit =
    event.fire(data.asJava)

  /**
   * Java API. Keys and values have to be provided as varargs, e.g.
   *
   * Event event = ...
   * event.fireWithData("key1", "value1", "key2", "value2");
   */
  @varargs
  def fireWithData(data: String*): Unit = { // To make Java API usable
    // An odd count would leave a key without a value, and the second it.next() in the loop below
    // would throw.
    if (data.size % 2 != 0) throw new RuntimeException(s"Key value pairs do not align in: $data")

    val it = data.iterator
    val jHashMap = new java.util.HashMap[String, AnyRef]()
    while (it.hasNext) {
      // Arguments alternate key, value. A repeated key overwrites the earlier value.
      jHashMap.put(it.next(), it.next())
    }

    event.fire(jHashMap)
  }

  def fire(data: java.util.Map[String, AnyRef]): Unit =
    event.fire(data)

  /**
   * The event has already been submitted, letting it call this destroy method is optional
   */
  def destroy(): Unit =
    event.destroy()

}

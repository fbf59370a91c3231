/*
 * Holds the per-message timing and stopwatch state for local actors, the sender and receiver pair
 * for remote messages, and the receive time for router messages.
 */
package cinnamon.akka

import akka.actor.ActorRef
import cinnamon.time.Timestamp
import com.calvotor.cinnamon.stopwatch.Timekeeper.Stopwatches

class ActorContext(
  val actorToldTimestamp: Long,
  var stopwatches:        Stopwatches
) {
  /**
   * Starts as Timestamp.none and is assigned after construction, because the receive time is not
   * known yet when the context is built.
   */
  var actorReceivedTimestamp: Long = Timestamp.none

  /**
   * Replaces the stopwatches in place and returns the same instance rather than a copy, so every
   * holder of this context sees the new value.
   */
  def withStopwatches(stopwatches: Stopwatches): ActorContext = {
    this.stopwatches = stopwatches
    this
  }
}

class RemoteActorContext(val sender: ActorRef, val receiver: ActorRef)

final class RemoteActorContextWithStopwatches(
  _sender:          ActorRef, _receiver: ActorRef,
  val stopwatches: Stopwatches
) extends RemoteActorContext(_sender, _receiver)

class RouterContext(
  val actorReceivedTimestamp: Long
)

package cinnamon.akka

/**
 * Common supertype for actor and router instrument sets, exposing only destroy.
 */
trait CinnamonInstruments {
  def destroy(): Unit
}

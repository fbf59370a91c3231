// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka

import akka.actor.Address

/**
 * A cluster node's address and the uid of its actor system incarnation.
 */
final case class UniqueAddress(address: Address, uid: Long)

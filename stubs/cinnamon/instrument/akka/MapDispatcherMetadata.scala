// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka

import java.util.concurrent.ConcurrentHashMap
import akka.dispatch.MessageDispatcher

/**
 * Dispatcher metadata in two maps keyed by MessageDispatcher, one for identities and one for
 * instruments. Attaching null detaches.
 */
class MapDispatcherMetadata extends DispatcherMetadata {
  private val identities = new ConcurrentHashMap[MessageDispatcher, AnyRef]
  private val attached = new ConcurrentHashMap[MessageDispatcher, AnyRef]

  override def attachIdentityTo(dispatcher: MessageDispatcher, identity: AnyRef): Unit = attach(identities, dispatcher, identity)

  override def extractIdentityFrom(dispatcher: MessageDispatcher): AnyRef = extract(identities, dispatcher)

  override def removeIdentityFrom(dispatcher: MessageDispatcher): AnyRef = remove(identities, dispatcher)

  override def attachTo(dispatcher: MessageDispatcher, metadata: AnyRef): Unit = attach(attached, dispatcher, metadata)

  override def extractFrom(dispatcher: MessageDispatcher): AnyRef = extract(attached, dispatcher)

  override def removeFrom(dispatcher: MessageDispatcher): AnyRef = remove(attached, dispatcher)

  private def attach(map: ConcurrentHashMap[MessageDispatcher, AnyRef], dispatcher: MessageDispatcher, value: AnyRef): Unit =
    if (dispatcher != null) {
      if (value == null) map.remove(dispatcher) else map.put(dispatcher, value)
    }

  private def extract(map: ConcurrentHashMap[MessageDispatcher, AnyRef], dispatcher: MessageDispatcher): AnyRef =
    if (dispatcher == null) null else map.get(dispatcher)

  private def remove(map: ConcurrentHashMap[MessageDispatcher, AnyRef], dispatcher: MessageDispatcher): AnyRef =
    if (dispatcher == null) null else map.remove(dispatcher)
}

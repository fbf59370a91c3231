// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka

import akka.dispatch.MessageDispatcher

/**
 * Two slots per dispatcher, given by the host to one instrumentation: one for the dispatcher's
 * identity and one for its instruments. The remove methods return what was detached, or null.
 */
abstract class DispatcherMetadata {

  def attachIdentityTo(dispatcher: MessageDispatcher, identity: AnyRef): Unit

  def extractIdentityFrom(dispatcher: MessageDispatcher): AnyRef

  def removeIdentityFrom(dispatcher: MessageDispatcher): AnyRef

  def attachTo(dispatcher: MessageDispatcher, metadata: AnyRef): Unit

  def extractFrom(dispatcher: MessageDispatcher): AnyRef

  def removeFrom(dispatcher: MessageDispatcher): AnyRef
}

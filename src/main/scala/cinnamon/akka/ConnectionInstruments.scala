/*
 * Groups a messages rate with an errors rate and a warnings rate, and maps each kind of actor
 * event onto one of them. Log errors and actor failures mark errors, while log warnings, unhandled
 * messages and dead letters all mark warnings. NONE and the without-failure variant use Rate.NONE
 * for the rates they do not track. The with-failure variant creates all three rates from a
 * MetricFactory, and its other constructors resolve that factory from backends by identity.
 */
package cinnamon.akka

import com.calvotor.cinnamon.backend.Backends
import com.calvotor.cinnamon.meta.{ Descriptor, Identity }
import com.calvotor.cinnamon.metric.{ MetricFactory, Rate }

class ConnectionInstruments(
  messages:         Rate,
  val errors:       Rate,
  val warnings:     Rate
) {

  def markMessage(): Unit = messages.mark()
  def markLogError(): Unit = errors.mark()
  def markLogWarning(): Unit = warnings.mark()
  /**
   * Unhandled messages and dead letters share the warnings rate with log warnings, so their counts
   * cannot be told apart in the metric.
   */
  def markUnhandledMessage(): Unit = warnings.mark()
  def markDeadLetter(): Unit = warnings.mark()
  def markActorFailure(): Unit = errors.mark()

  /**
   * Destroys all three rates, including any that are Rate.NONE.
   */
  def destroy(): Unit = {
    messages.destroy()
    errors.destroy()
    warnings.destroy()
  }
}

object ConnectionInstruments {
  val NONE = new ConnectionInstruments(Rate.NONE, Rate.NONE, Rate.NONE)

  class ConnectionWithoutFailureInstruments(
    messages: Rate
  ) extends ConnectionInstruments(messages, Rate.NONE, Rate.NONE) {

    /**
     * Only the messages rate is created from the factory, and errors and warnings stay Rate.NONE.
     */
    def this(metricFactory: MetricFactory, messagesDescriptor: Descriptor) = this(
      metricFactory.createRate(messagesDescriptor)
    )

    def this(backends: Backends, identity: Identity, messagesDescriptor: Descriptor) = this(
      backends.metricsFor(identity), messagesDescriptor
    )
  }

  class ConnectionWithFailureInstruments(
    messages: Rate,
    errors:   Rate,
    warnings: Rate
  ) extends ConnectionInstruments(messages, errors, warnings) {

    /**
     * The errors and warnings rates always use the actor Errors and Warnings descriptors, whatever
     * the messages descriptor is.
     */
    def this(akkaMeta: AkkaMeta, metricFactory: MetricFactory, messagesDescriptor: Descriptor) = this(
      metricFactory.createRate(messagesDescriptor),
      metricFactory.createRate(akkaMeta.ActorDescriptor.Errors),
      metricFactory.createRate(akkaMeta.ActorDescriptor.Warnings)
    )

    def this(backends: Backends, akkaMeta: AkkaMeta, identity: Identity, messagesDescriptor: Descriptor) = this(
      akkaMeta, backends.metricsFor(identity), messagesDescriptor
    )
  }
}

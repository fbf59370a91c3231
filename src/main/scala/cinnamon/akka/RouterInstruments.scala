/*
 * Keeps a routed-message rate and a processing-time recorder for one router, split by message
 * class when enabled. Each message's class is the key into a MultiDimMetric, whose entries are
 * RouterMessageMetrics built on an identity that combines the router and that class.
 */
package cinnamon.akka

import com.calvotor.cinnamon.backend.Backends
import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric.{ Metric, MetricFactory }

import cinnamon.metric._

final class RouterInstruments(
  routerIdentity: Identity, akkaMeta: AkkaMeta, metricFactory: MetricFactory, metricBackend: Backends, messageType: Boolean
) extends CinnamonInstruments {

  val messageMetrics: MultiDimMetric[Class[_], RouterMessageMetrics] = {
    def create(messageType: Class[_]): RouterMessageMetrics =
      new RouterMessageMetrics(routerIdentity, akkaMeta, metricBackend, messageType)

    // Per-class entries are made only when messageType is set and the factory is not NONE.
    // Otherwise one entry built with a null class serves every message, so String and Int messages
    // share one rate.
    if (messageType && (metricFactory ne MetricFactory.NONE))
      new MultiDimMetric.Impl[Class[_], RouterMessageMetrics] {
        override def createMetric(key: Class[_]): RouterMessageMetrics = create(key)
      }
    else MultiDimMetric.single(create(null))
  }

  def destroy(): Unit = messageMetrics.destroy()

  def incrementRoutedMessages(message: Any): Unit =
    messageMetrics.get(message.getClass).routedMessages.mark()

  def updateRouterProcessingTime(message: Any, nanos: Long): Unit =
    messageMetrics.get(message.getClass).routerProcessingTime.record(nanos)
}

final class RouterMessageMetrics(
  routerIdentity: Identity, akkaMeta: AkkaMeta, metricBackend: Backends, messageType: Class[_]
) extends Metric {
  private val identity = akkaMeta.MessageIdentity(routerIdentity, messageType)
  private val metricFactory = metricBackend.metricsFor(identity)

  val routedMessages = metricFactory.createRate(akkaMeta.RouterDescriptor.RoutedMessages)

  val routerProcessingTime = metricFactory.createRecorder(akkaMeta.RouterDescriptor.RouterProcessingTime)

  def destroy(): Unit = {
    routedMessages.destroy()
    routerProcessingTime.destroy()
  }
}

package cinnamon.metric

import java.util.concurrent.ConcurrentHashMap
import com.calvotor.cinnamon.metric.Metric

/**
 * A metric per key, such as per message class.
 */
trait MultiDimMetric[K, M <: Metric] extends Metric {
  def get(key: K): M
}

object MultiDimMetric {
  /**
   * Creates the metric of a key on its first get, once per key.
   */
  abstract class Impl[K, M <: Metric] extends MultiDimMetric[K, M] {
    private val metrics = new ConcurrentHashMap[K, M]

    def createMetric(key: K): M

    override def get(key: K): M = metrics.computeIfAbsent(key, k => createMetric(k))

    override def destroy(): Unit = {
      metrics.values.forEach(_.destroy())
      metrics.clear()
    }
  }

  /**
   * The same metric for every key.
   */
  def single[K, M <: Metric](metric: M): MultiDimMetric[K, M] = new MultiDimMetric[K, M] {
    override def get(key: K): M = metric
    override def destroy(): Unit = metric.destroy()
  }
}

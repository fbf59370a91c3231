/*
 * Exposes the thread counts of an executor service as gauges that read the pool live. createMeta
 * reads the three descriptors once from config, and monitor picks the gauges that match the
 * executor's type. The returned handle's destroy removes exactly those gauges.
 */
package cinnamon.core

import java.util.concurrent.{ ExecutorService, ForkJoinPool, ThreadPoolExecutor }
import cinnamon.config.Configuration
import com.calvotor.cinnamon.meta.Descriptor
import com.calvotor.cinnamon.metric.{ Metric, MetricFactory }
import com.typesafe.config.Config

/**
 * Gauges of an executor's threads.
 */
abstract class ExecutorServiceInstruments {
  def destroy(): Unit
}

object ExecutorServiceInstruments {

  final class ExecutorMeta(
    val POOL_SIZE:            Descriptor,
    val ACTIVE_THREAD_COUNT:  Descriptor,
    val RUNNING_THREAD_COUNT: Descriptor)

  /**
   * Each name is looked up under cinnamon.executor.descriptor.
   */
  def createMeta(config: Config): ExecutorMeta = {
    val descriptorConfig = Configuration.getExtendedRootConfig(config, "cinnamon.executor.descriptor")
    new ExecutorMeta(
      Descriptor.fromConfig(descriptorConfig, "pool-size"),
      Descriptor.fromConfig(descriptorConfig, "active-thread-count"),
      Descriptor.fromConfig(descriptorConfig, "running-thread-count"))
  }

  /**
   * Fork-join pools report pool size, active and running threads; thread pool executors pool size
   * and active threads; other executors get no gauges.
   */
  def monitor(factory: MetricFactory, executorMeta: ExecutorMeta, executorService: ExecutorService): ExecutorServiceInstruments = {
    import executorMeta._
    // The providers call the pool each time the gauge is read, so the values reflect the pool at
    // report time and are never cached.
    val gauges: Seq[Metric] = executorService match {
      case pool: ForkJoinPool => Seq(
        factory.createProvidingGaugeLong(POOL_SIZE, () => pool.getPoolSize.toLong),
        factory.createProvidingGaugeLong(ACTIVE_THREAD_COUNT, () => pool.getActiveThreadCount.toLong),
        factory.createProvidingGaugeLong(RUNNING_THREAD_COUNT, () => pool.getRunningThreadCount.toLong))
      case pool: ThreadPoolExecutor => Seq(
        factory.createProvidingGaugeLong(POOL_SIZE, () => pool.getPoolSize.toLong),
        factory.createProvidingGaugeLong(ACTIVE_THREAD_COUNT, () => pool.getActiveCount.toLong))
      // An unknown executor type gets an empty list, so destroy does nothing.
      case _ => Nil
    }
    // Keeps the created gauges, so that destroy can remove each one later.
    new ExecutorServiceInstruments {
      override def destroy(): Unit = gauges.foreach(_.destroy())
    }
  }
}

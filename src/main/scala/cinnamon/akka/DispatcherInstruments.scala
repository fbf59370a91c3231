/*
 * Counts and times tasks passing through an Akka dispatcher, and tracks pinned dispatchers as one
 * pool. The companion's apply picks the no-op base class or the timing subclass from collectTime.
 * The timing subclass wraps each queued runnable with its enqueue time; removeFromQueueAndExecute
 * then moves one task from the queue counter to the processing counter, and finishExecuting
 * releases it, so each task's calls must come in that order. The closing helpers read or detach
 * per-dispatcher values from DispatcherMetadata, giving null when the stored value has another
 * type.
 */
package cinnamon.akka

import java.util.concurrent.atomic.AtomicInteger

import akka.dispatch.MessageDispatcher
import cinnamon.core.ExecutorServiceInstruments
import cinnamon.core.ExecutorServiceInstruments.ExecutorMeta
import cinnamon.instrument.akka.DispatcherMetadata
import com.calvotor.akka.RecordingRunnable
import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric._

/**
 * When time collection is off, every hook does nothing and addToQueue returns the same runnable,
 * so tasks are dispatched unwrapped.
 */
class DispatcherInstruments(factory: MetricFactory, val identity: Identity, val executorServiceInstruments: ExecutorServiceInstruments) {
  def addToQueue(runnable: Runnable): Runnable = runnable
  def removeFromQueueAndExecute(nanos: Long): Unit = ()
  def finishExecuting(nanos: Long): Unit = ()
  def destroy(): Unit = ()
}

final class TimeDispatcherInstruments(
  akkaMeta: AkkaMeta,
  factory: MetricFactory,
  identity: Identity,
  executorServiceInstruments: ExecutorServiceInstruments
) extends DispatcherInstruments(factory, identity, executorServiceInstruments) {
  import akkaMeta._

  /**
   * The counters rise and fall with each task, so they hold the current in-flight numbers, while
   * the recorders keep one duration per task.
   */
  private val queueSize = factory.createCounter(DispatcherDescriptor.QueueSize)
  private val queueTime = factory.createRecorder(DispatcherDescriptor.QueueTime)

  private val processingSize = factory.createCounter(DispatcherDescriptor.ProcessingSize)
  private val processingTime = factory.createRecorder(DispatcherDescriptor.ProcessingTime)

  /**
   * The timestamp is taken before counting, so the wrapper carries the moment the task entered the
   * queue, along with a reference to this instance.
   */
  override def addToQueue(runnable: Runnable): Runnable = {
    val now = System.nanoTime()
    queueSize.increment()
    new RecordingRunnable(runnable, this, now)
  }

  /**
   * Must follow a matching addToQueue: the queue counter drops by one as the processing counter
   * rises by one, and nanos goes to the queue-time recorder.
   */
  override def removeFromQueueAndExecute(nanos: Long): Unit = {
    queueSize.decrement()
    processingSize.increment()
    queueTime.record(nanos)
  }

  override def finishExecuting(nanos: Long): Unit = {
    processingSize.decrement()
    processingTime.record(nanos)
  }

  override def destroy(): Unit = {
    queueSize.destroy()
    queueTime.destroy()
    processingSize.destroy()
    processingTime.destroy()
  }
}

object DispatcherInstruments {

  /**
   * Adding a dispatcher raises pool size and active threads by one each and returns the new total;
   * for example, two adds and then one remove leave count at 1.
   */
  final class PinnedExecutorServiceInstruments(factory: MetricFactory, executorMeta: ExecutorMeta) extends ExecutorServiceInstruments {
    import executorMeta._

    private val _count = new AtomicInteger(0)

    private val poolSize = factory.createGaugeLong(POOL_SIZE)
    private val activeThreadCount = factory.createGaugeLong(ACTIVE_THREAD_COUNT)
    private val runningThreadCount = factory.createGaugeLong(RUNNING_THREAD_COUNT)

    def addDispatcher(dispatcher: MessageDispatcher): Int = {
      poolSize.increment()
      activeThreadCount.increment()
      _count.incrementAndGet()
    }

    def removeDispatcher(dispatcher: MessageDispatcher): Int = {
      poolSize.decrement()
      activeThreadCount.decrement()
      _count.decrementAndGet()
    }

    def startRunning(dispatcher: MessageDispatcher): Unit = runningThreadCount.increment()

    def stopRunning(dispatcher: MessageDispatcher): Unit = runningThreadCount.decrement()

    def count: Int = _count.get

    override def destroy(): Unit = {
      poolSize.destroy()
      activeThreadCount.destroy()
      runningThreadCount.destroy()
    }
  }

  def apply(akkaMeta: AkkaMeta, factory: MetricFactory, identity: Identity, executorServiceInstruments: ExecutorServiceInstruments, collectTime: Boolean): DispatcherInstruments =
    if (collectTime) new TimeDispatcherInstruments(akkaMeta, factory, identity, executorServiceInstruments)
    else new DispatcherInstruments(factory, identity, executorServiceInstruments)

  /**
   * The match yields null whether metadata returns null or a value of another type, so callers
   * must null-check; the other three helpers follow the same rule.
   */
  def extractIdentityFrom(dispatcher: MessageDispatcher, metadata: DispatcherMetadata): Identity = {
    metadata.extractIdentityFrom(dispatcher) match {
      case i: Identity => i
      case _           => null
    }
  }

  def removeIdentityFrom(dispatcher: MessageDispatcher, metadata: DispatcherMetadata): Identity = {
    metadata.removeIdentityFrom(dispatcher) match {
      case i: Identity => i
      case _           => null
    }
  }

  def extractFrom(dispatcher: MessageDispatcher, metadata: DispatcherMetadata): DispatcherInstruments = {
    metadata.extractFrom(dispatcher) match {
      case i: DispatcherInstruments => i
      case _                        => null
    }
  }

  def removeFrom(dispatcher: MessageDispatcher, metadata: DispatcherMetadata): DispatcherInstruments = {
    metadata.removeFrom(dispatcher) match {
      case i: DispatcherInstruments => i
      case _                        => null
    }
  }
}

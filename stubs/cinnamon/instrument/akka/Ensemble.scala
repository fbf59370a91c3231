// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package cinnamon.instrument.akka

import java.util

/**
 * All the instrumentations registered for one actor system, when there are several.
 */
final class Ensemble private[akka] (instrumentations: Seq[ActorInstrumentation]) {

  /**
   * The members that are a T, in registration order.
   */
  def getAll[T](clazz: Class[T]): util.List[T] = {
    val all = new util.ArrayList[T]
    instrumentations.foreach(instrumentation => if (clazz.isInstance(instrumentation)) all.add(clazz.cast(instrumentation)))
    all
  }
}

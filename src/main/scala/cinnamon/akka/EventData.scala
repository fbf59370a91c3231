package cinnamon.akka

/** Builds the data map an event fires with: insertion order kept, primitive values boxed. */
object EventData {
  def apply(pairs: (String, Any)*): java.util.Map[String, AnyRef] = {
    val data = new java.util.LinkedHashMap[String, AnyRef](math.max(16, pairs.size * 2))
    pairs.foreach { case (key, value) => data.put(key, value.asInstanceOf[AnyRef]) }
    data
  }
}

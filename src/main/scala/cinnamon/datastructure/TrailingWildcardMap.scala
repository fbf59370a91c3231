package cinnamon.datastructure

import cinnamon.compat.CollectionConverters._

/**
 * Matches names against a list of entries: an entry matches its own name, and an entry ending in
 * `*` matches every name that starts with what stands before the `*`.
 */
final class TrailingWildcardMap(entries: java.util.List[String]) {
  private val (wildcards, exact) = entries.asScala.toSet.partition(_.endsWith("*"))
  private val prefixes = wildcards.map(_.dropRight(1))

  def matches(name: String): Boolean =
    exact.contains(name) || prefixes.exists(name.startsWith)
}

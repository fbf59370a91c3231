package com.calvotor.cinnamon.meta

import java.util.Collections
import cinnamon.compat.CollectionConverters._
import cinnamon.config.ExtendedConfig

/**
 * What a metric or event is: its key (part of the reported name), a readable name, a group, tags
 * and hints.
 */
final class Descriptor(
  val getKey:       String,
  val getName:      String,
  val getGroupName: String,
  val getTags:      java.util.Map[String, String],
  val getHints:     java.util.Set[String])

object Descriptor {
  final class Builder {
    private var key: String = _
    private var name: String = _
    private var groupName: String = _
    private var tags: java.util.Map[String, String] = Collections.emptyMap()
    private var hints: java.util.Set[String] = Collections.emptySet()

    def withKey(key: String): Builder = { this.key = key; this }
    def withName(name: String): Builder = { this.name = name; this }
    def withGroupName(groupName: String): Builder = { this.groupName = groupName; this }
    def withTags(tags: java.util.Map[String, String]): Builder = { this.tags = tags; this }
    def withHints(hints: java.util.Set[String]): Builder = { this.hints = hints; this }
    def build(): Descriptor = new Descriptor(key, name, groupName, tags, hints)
  }

  /**
   * Reads the descriptor object at path: key and name, and optionally group-name, tags (an object
   * of strings) and hints (a list).
   */
  def fromConfig(extendedConfig: ExtendedConfig, path: String): Descriptor = {
    val config = extendedConfig.getConfig.getConfig(path)
    val builder = new Builder().withKey(config.getString("key")).withName(config.getString("name"))
    if (config.hasPath("group-name")) builder.withGroupName(config.getString("group-name"))
    if (config.hasPath("tags")) {
      val tags = config.getConfig("tags")
      builder.withTags(tags.root.keySet.asScala.map(k => k -> tags.getString(k)).toMap.asJava)
    }
    if (config.hasPath("hints")) builder.withHints(config.getStringList("hints").asScala.toSet.asJava)
    builder.build()
  }
}

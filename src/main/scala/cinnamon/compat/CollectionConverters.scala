package cinnamon.compat

/**
 * The Scala 2.13 collection converters under one name, so callers import `asScala` and `asJava`
 * from here.
 */
object CollectionConverters extends scala.collection.convert.AsJavaExtensions with scala.collection.convert.AsScalaExtensions

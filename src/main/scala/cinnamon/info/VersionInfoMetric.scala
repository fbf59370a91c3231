package cinnamon.info

import java.util.{ Collections, Properties }
import cinnamon.backend.CinnamonBackends
import cinnamon.config.Configuration
import com.calvotor.cinnamon.meta.Descriptor

/**
 * Records this library's version under the application identity: a gauge set to 1 whose
 * descriptor carries the version as a tag.
 */
final class VersionInfoMetric(backends: CinnamonBackends) {
  private val template = Descriptor.fromConfig(Configuration.getExtendedRootConfig(backends.config, "cinnamon.info.descriptor"), "version")
  private val descriptor = new Descriptor.Builder().withKey(template.getKey).withName(template.getName)
    .withTags(Collections.singletonMap("version", VersionInfoMetric.version)).build()

  backends.metricsFor(backends.cinnamonMeta.getApplicationIdentity).createGaugeLong(descriptor).set(1)
}

object VersionInfoMetric {
  /**
   * Written into the resource by the build.
   */
  lazy val version: String = {
    val properties = new Properties
    val in = getClass.getResourceAsStream("/cinnamon-akka-version.properties")
    try properties.load(in) finally in.close()
    properties.getProperty("version")
  }
}

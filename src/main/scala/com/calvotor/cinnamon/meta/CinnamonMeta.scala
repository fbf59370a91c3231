package com.calvotor.cinnamon.meta

import cinnamon.config.Configuration
import com.typesafe.config.Config

/**
 * Holds the application identity, the root of every reported identity.
 */
final class CinnamonMeta(applicationIdentity: Identity) {
  def getApplicationIdentity: Identity = applicationIdentity
}

object CinnamonMeta {
  def fromConfig(config: Config): CinnamonMeta =
    new CinnamonMeta(Identity.createFor(null, "application").withName(Configuration.getString(config, "cinnamon.application")).build())
}

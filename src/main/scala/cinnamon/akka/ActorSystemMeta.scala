package cinnamon.akka

import cinnamon.config.Configuration
import com.calvotor.cinnamon.meta.{ CinnamonMeta, Identity }
import com.typesafe.config.Config

/**
 * The identities shared by all instrumentations of one actor system: Akka's identity under the
 * application identity, and this actor system's identity under Akka's. Neither is destroyable.
 */
final class ActorSystemMeta(config: Config, actorSystemName: String, cinnamonMeta: CinnamonMeta) {

  val identityConfig: Config = Configuration.getConfig(config, "cinnamon.akka.meta.identity")

  val AkkaName: String = Configuration.getString(identityConfig, "akka.name")

  val AkkaIdentity: Identity =
    Identity.createFor(Configuration.getString(identityConfig, "akka.category"), Configuration.getString(identityConfig, "akka.key"))
      .withName(AkkaName)
      .withParent(cinnamonMeta.getApplicationIdentity)
      .setDestroyable(false)
      .build()

  object SystemIdentity {
    val Category: String = Configuration.getString(identityConfig, "system.category")
    val Key: String = Configuration.getString(identityConfig, "system.key")

    def apply(name: String, parent: Identity): Identity =
      Identity.createFor(Category, Key)
        .withName(name)
        .withParent(parent)
        .setDestroyable(false)
        .build()
  }

  val systemIdentity: Identity = SystemIdentity(actorSystemName, AkkaIdentity)
}

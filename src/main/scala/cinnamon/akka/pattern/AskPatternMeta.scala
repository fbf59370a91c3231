/*
 * Builds the naming metadata for ask-pattern metrics from the config subtree
 * "cinnamon.akka.ask-pattern.meta". Actor identities are keyed by the ReportBy strategy, and
 * message and timeout identities are nested under an actor identity. The metric and event
 * descriptors are read from the "descriptor.ask-pattern" section. The message helpers run raw ask
 * messages through the configured MessageExtractor, so identities reflect the unwrapped payload.
 */
package cinnamon.akka.pattern

import scala.concurrent.duration.FiniteDuration
import com.calvotor.cinnamon.akka.MessageClassFormatter
import com.calvotor.cinnamon.akka.pattern.MessageExtractor
import com.typesafe.config.Config
import cinnamon.config.ExtendedConfig
import cinnamon.config.Configuration.{ getConfig, getExtendedConfig, getExtendedRootConfig, getString }
import cinnamon.akka.ActorSystemMeta
import com.calvotor.cinnamon.meta.{ Descriptor, Identity }
import cinnamon.akka.{ ReportBy, ReportByClass, ReportByGroup, ReportByInstance, ReportByTag }

final class AskPatternMeta(
    config:               Config,
    actorSystemMeta:      ActorSystemMeta,
    messageClassFormatter: MessageClassFormatter,
    messageExtractor:     MessageExtractor) {

  // ask-pattern config
  val systemIdentity: Identity = actorSystemMeta.systemIdentity
  /**
   * identityConfig and descriptorConfig are both derived from this value, and class vals
   * initialize top to bottom, so this line must stay before them.
   */
  val metaConfig: ExtendedConfig = getExtendedRootConfig(config, "cinnamon.akka.ask-pattern.meta")
  val identityConfig: Config = getConfig(metaConfig.getConfig, "identity")
  val descriptorConfig: ExtendedConfig = getExtendedConfig(metaConfig, "descriptor.ask-pattern")

  /**
   * Category and key are read once, when this object is first accessed, and are then reused for
   * every actor identity.
   */
  object ActorIdentity {
    val category = getString(identityConfig, "actor.category")
    val key = getString(identityConfig, "actor.key")

    /**
     * The ReportBy variant picks the Identity factory, and actorClass is used only in the
     * per-instance case; a ReportBy not matched by these four cases throws a MatchError.
     */
    def apply(reportBy: ReportBy, actorClass: Class[_], systemIdentity: Identity): Identity = {
      reportBy match {
        case ReportByClass(clazz)       ⇒ Identity.ofClass(category, key, clazz, systemIdentity)
        case ReportByInstance(path)     ⇒ Identity.ofInstance(category, key, actorClass, path, systemIdentity)
        case ReportByGroup(group)       ⇒ Identity.ofGroup(category, key, group, systemIdentity)
        case ReportByTag(tag)           ⇒ Identity.ofTag(category, key, tag, systemIdentity)
      }
    }
  }

  object MessageIdentity {
    val category = getString(identityConfig, "message.category")
    val key = getString(identityConfig, "message.key")
    val aggregatedName = getString(identityConfig, "message.aggregated-name")

    /**
     * A null messageClass (the default) collapses every message into one aggregated-name identity;
     * otherwise the formatted class name gives one identity per message type, parented under the
     * actor.
     */
    def apply(actorIdentity: Identity, messageClass: Class[_] = null): Identity = {
      val name = if (messageClass == null) aggregatedName // Aggregated
        else messageClassFormatter.formatToString(messageClass) // Exact class
      Identity.createFor(category, key)
        .withName(name)
        .withParent(actorIdentity)
        .build
    }
  }

  object TimeoutIdentity {
    val category = getString(identityConfig, "timeout.category")
    val key = getString(identityConfig, "timeout.key")

    def apply(actorIdentity: Identity, timeout: FiniteDuration): Identity = {
      // Each distinct duration becomes its own identity name, for example 5.seconds gives "5
      // seconds", so expired asks are split by timeout value.
      val name = timeout.toString
      Identity.createFor(category, key)
        .withName(name)
        .withParent(actorIdentity)
        .build
    }
  }

  object AskPatternDescriptor {
    val AskedRequests = Descriptor.fromConfig(descriptorConfig, "asked-requests")
    val ExpiredRequests = Descriptor.fromConfig(descriptorConfig, "expired-requests")
    val ExpiredRequestsByTimeout = Descriptor.fromConfig(descriptorConfig, "expired-requests-by-timeout")
    val SuccessResponseTime = Descriptor.fromConfig(descriptorConfig, "success-response-time")
    val LateResponseTime = Descriptor.fromConfig(descriptorConfig, "late-response-time")
    val FailedRequestEvent = Descriptor.fromConfig(descriptorConfig, "failed-request-event")
    val ExpiredRequestEvent = Descriptor.fromConfig(descriptorConfig, "expired-request-event")
  }

  /**
   * A null message, or an extractor result of null, yields a null class, which MessageIdentity
   * then treats as the aggregated bucket.
   */
  def extractMessageClass(msg: AnyRef): Class[_] = {
    if (msg == null) null
    else {
      val unwrappedMsg = messageExtractor.extract(msg)
      if (unwrappedMsg == null) null else unwrappedMsg.getClass
    }
  }

  def extractMessage(msg: AnyRef): AnyRef =
    messageExtractor.extract(msg)

}

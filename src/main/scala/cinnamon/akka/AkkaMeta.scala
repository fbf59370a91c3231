/*
 * Builds the identities that place Akka entities in a parent-child tree and loads the metric and
 * event descriptors used to report on them, all from the given Config. The system-level values
 * come from an ActorSystemMeta built first, and the address identity hangs under the system
 * identity, with dead letters under the address. Dispatcher identities parent actors and routers.
 * The self node sits under the application identity, with shard regions, shards and remote nodes
 * below it. Each nested object is a Scala lazy singleton, so its category, key or descriptors are
 * read from config on first access rather than when AkkaMeta is constructed.
 */
package cinnamon.akka

import akka.actor.{ActorPath, ActorRef, Address}
import akka.dispatch.MessageDispatcher
import cinnamon.config.{Configuration, ExtendedConfig}
import cinnamon.meta.LazyIdentity
import com.calvotor.cinnamon.akka.MessageClassFormatter
import com.calvotor.cinnamon.meta.{CinnamonMeta, Descriptor, Identity}
import com.typesafe.config.Config

/**
 * Registers Akka entities as meta-objects, and maintains a hierarchical relation between them.
 */

// Marker class used as the entity class of stopwatch identities.
final class CinnamonStopwatches

/**
 * One instance serves one actor system name. addressSupplier defaults to null, and in that case
 * the address identity carries only its default name.
 */
final class AkkaMeta(config: Config, actorSystemName: String,
               cinnamonMeta: CinnamonMeta, messageClassFormatter: MessageClassFormatter,
               addressSupplier: () => String = null) {

  /**
   * Must stay the first field because later vals such as identityConfig, AkkaName and
   * systemIdentity read from it, and Scala initializes class vals in declaration order, so moving
   * it down would leave them null.
   */
  val actorSystemMeta = new ActorSystemMeta(config, actorSystemName, cinnamonMeta)

  /**
   * Root of the meta config under cinnamon.akka.meta, and the base from which descriptorConfig is
   * taken further down.
   */
  val metaConfig = Configuration.getExtendedRootConfig(config, "cinnamon.akka.meta")
  val identityConfig = actorSystemMeta.identityConfig
  /**
   * A def rather than a val, so every stopwatch or self-node identity asks cinnamonMeta for the
   * application identity at call time instead of capturing it during construction.
   */
  def applicationIdentity: Identity = cinnamonMeta.getApplicationIdentity

  val AkkaName = actorSystemMeta.AkkaName
  val AkkaIdentity = actorSystemMeta.AkkaIdentity
  val SystemIdentity = actorSystemMeta.SystemIdentity

  /**
   * Distinct list of enabled dimension keys, matched below against the configured address and
   * dispatcher keys to decide visibility.
   */
  val dimensions = Configuration.getStringListDistinct(config, "cinnamon.akka.dimensions")
  /**
   * Touching AddressIdentity here forces that object to initialize and read identityConfig, which
   * is why identityConfig must already be assigned above this line.
   */
  val addressDimensionEnabled = dimensions.contains(AddressIdentity.AddressKey)
  val dispatcherDimensionEnabled = dimensions.contains(DispatcherIdentity.DispatcherKey)

  val systemIdentity = actorSystemMeta.systemIdentity
  /**
   * Named "local" by default and visible only when the address key appears in the configured
   * dimensions.
   */
  val addressIdentity = AddressIdentity("local", systemIdentity, addressDimensionEnabled, addressSupplier)
  /**
   * Dead letters are parented to the address identity, so they sit below the system in the tree.
   */
  val deadLetterIdentity = DeadLetterIdentity(addressIdentity)

  object AddressIdentity {
    val AddressCategory = Configuration.getString(identityConfig, "address.category")
    val AddressKey = Configuration.getString(identityConfig, "address.key")

    /**
     * Uses a lazy builder so that, when a supplier is given, the entity name is fetched only when
     * needed, while defaultName is still set. The identity is marked unique and destroyable, and
     * visibility follows the caller's flag.
     */
    def apply(defaultName: String, parentIdentity: Identity, visible: Boolean, addressSupplier: () => String): Identity = {
      val builder = LazyIdentity.createFor(AddressCategory, AddressKey)
      if (addressSupplier != null) builder.withEntityNameSupplier(() => addressSupplier())
      builder
        .withName(defaultName)
        .withParent(parentIdentity)
        .setUnique()
        .setVisible(visible)
        .setDestroyable()
        .build()
    }
  }

  object DeadLetterIdentity {
    def apply(parentIdentity: Identity): Identity = {
      // Built without a category or key, so this identity carries only a fixed name and its
      // parent.
      new Identity.Builder()
        .withName("deadLetters")
        .withParent(parentIdentity)
        .build()
    }
  }

  object DispatcherIdentity {
    val DispatcherCategory = Configuration.getString(identityConfig, "dispatcher.category")
    val DispatcherKey = Configuration.getString(identityConfig, "dispatcher.key")

    /**
     * Named by the dispatcher's id and typed by its runtime class. Callers pass visibility, as the
     * class does for addressIdentity with the dimension flag.
     */
    def apply(dispatcher: MessageDispatcher, parentIdentity: Identity, visible: Boolean): Identity = {
      Identity.createFor(DispatcherCategory, DispatcherKey)
        .withClass(dispatcher.getClass)
        .withName(dispatcher.id)
        .withParent(parentIdentity)
        .setVisible(visible)
        .build
    }

  }
  object ActorIdentity {
    val ActorCategory = Configuration.getString(identityConfig, "actor.category")
    val ActorKey = Configuration.getString(identityConfig, "actor.key")

    /**
     * Chooses the identity shape from the reporting mode, and actorClass is used only in the
     * instance case. For example, ReportByInstance with a given path yields an instance identity
     * named by that path with actorClass as its class, while ReportByClass takes its class from
     * the pattern itself. Every case is parented to the dispatcher identity.
     */
    def apply(reportBy: ReportBy, actorClass: Class[_], dispatcherIdentity: Identity): Identity = {
      reportBy match {
        case ReportByClass(clazz)       => Identity.ofClass(ActorCategory, ActorKey, clazz, dispatcherIdentity)
        case ReportByInstance(path)     => Identity.ofInstance(ActorCategory, ActorKey, actorClass, path, dispatcherIdentity)
        case ReportByGroup(group)       => Identity.ofGroup(ActorCategory, ActorKey, group, dispatcherIdentity)
        case ReportByTag(tag)           => Identity.ofTag(ActorCategory, ActorKey, tag, dispatcherIdentity)
      }
    }
  }

  object RouterIdentity {
    val RouterCategory = Configuration.getString(identityConfig, "router.category")
    val RouterKey = Configuration.getString(identityConfig, "router.key")

    /**
     * Same four-way choice as ActorIdentity, but under the router category and key, so routers and
     * actors are reported apart even under the same dispatcher.
     */
    def apply(reportBy: ReportBy, actorClass: Class[_], dispatcherIdentity: Identity): Identity = {
      reportBy match {
        case ReportByClass(clazz)       => Identity.ofClass(RouterCategory, RouterKey, clazz, dispatcherIdentity)
        case ReportByInstance(path)     => Identity.ofInstance(RouterCategory, RouterKey, actorClass, path, dispatcherIdentity)
        case ReportByGroup(group)       => Identity.ofGroup(RouterCategory, RouterKey, group, dispatcherIdentity)
        case ReportByTag(tag)           => Identity.ofTag(RouterCategory, RouterKey, tag, dispatcherIdentity)
      }
    }
  }

  object SelfNodeIdentity {
    val SelfNodeCategory = Configuration.getString(identityConfig, "self-node.category")
    val SelfNodeKey = Configuration.getString(identityConfig, "self-node.key")

    /**
     * The self node is an instance identity under the application identity, named by
     * addressFormatter and typed by the Address class.
     */
    def apply(address: Address): Identity = {
      Identity.ofInstance(SelfNodeCategory, SelfNodeKey, address.getClass, addressFormatter(address), applicationIdentity)
    }

    /**
     * Joins the system name with optional host and port. For example, system "sys" with host
     * "host1" and port 2552 gives "sys@host1:2552", and a local address with neither gives just
     * "sys". A port without a host gives "sys:2552".
     */
    def addressFormatter(address: Address): String = {
      val sb = new java.lang.StringBuilder(address.system)
      if (address.host.isDefined)
        sb.append('@').append(address.host.get)

      if (address.port.isDefined)
        sb.append(':').append(address.port.get)

      sb.toString
    }
  }

  object ShardRegionIdentity {
    val ShardRegionCategory = Configuration.getString(identityConfig, "shard-region.category")
    val ShardRegionKey = Configuration.getString(identityConfig, "shard-region.key")

    /**
     * The identity is named by typeName, takes actorClass as its class and is parented to the
     * given self-node identity.
     */
    def apply(address: Address, path: ActorPath, actorClass: Class[_], typeName: String, selfNodeIdentity: Identity): Identity = {
      Identity.ofInstance(ShardRegionCategory, ShardRegionKey, actorClass, typeName, selfNodeIdentity)
    }
  }

  object ShardIdentity {
    val ShardCategory = Configuration.getString(identityConfig, "shard.category")
    val ShardKey = Configuration.getString(identityConfig, "shard.key")

    /**
     * Convenience overload that takes the runtime class of the shard's ActorRef and delegates to
     * the class-based form.
     */
    def apply(shardRegionIdentity: Identity, actorRef: ActorRef, shardId: String): Identity = {
      apply(shardRegionIdentity, actorRef.getClass, shardId)
    }

    /**
     * Shards are instances named by their shard id under their shard region identity.
     */
    def apply(shardRegionIdentity: Identity, actorClass: Class[_], shardId: String): Identity = {
      Identity.ofInstance(ShardCategory, ShardKey, actorClass, shardId, shardRegionIdentity)
    }

  }

  object RemoteNodeIdentity {
    val RemoteNodeCategory = Configuration.getString(identityConfig, "remote-node.category")
    val RemoteNodeKey = Configuration.getString(identityConfig, "remote-node.key")

    /**
     * Formats the remote address the same way as the self node, so a remote node and that node's
     * own self identity get matching names, and places the remote one under the local self node.
     */
    def apply(address: Address, selfNodeIdentity: Identity): Identity = {
      Identity.ofInstance(RemoteNodeCategory, RemoteNodeKey, address.getClass, SelfNodeIdentity.addressFormatter(address), selfNodeIdentity)
    }
  }

  object StopwatchIdentity {
    val StopwatchCategory = Configuration.getString(identityConfig, "stopwatch.category")
    val StopwatchKey = Configuration.getString(identityConfig, "stopwatch.key")

    /**
     * Every stopwatch shares the CinnamonStopwatches marker class and the application identity as
     * parent, so stopwatches differ only by name.
     */
    def apply(name: String): Identity = {
      Identity.ofInstance(StopwatchCategory, StopwatchKey, classOf[CinnamonStopwatches], name,
        applicationIdentity)
    }
  }

  object ConnectionIdentity {
    val Category = Configuration.getString(identityConfig, "experimental.connection.category")
    val Key = Configuration.getString(identityConfig, "experimental.connection.key")

    /**
     * The connection hangs under the sender and is destroyable exactly when the sender is. The
     * receiver's name and class are copied only when present, so a receiver with neither yields an
     * unnamed, unclassed connection.
     */
    def apply(senderIdentity: Identity, receiverIdentity: Identity): Identity = {
      val idBuilder = Identity.createFor(Category, Key)
        .withParent(senderIdentity)
        .setDestroyable(senderIdentity.isDestroyable)

      if (receiverIdentity.hasEntityName)
        idBuilder.withName(receiverIdentity.getEntityName)

      if (receiverIdentity.hasEntityClass)
        idBuilder.withClass(receiverIdentity.getEntityClass)

      idBuilder.build
    }
  }

  object MessageIdentity {
    val Category = Configuration.getString(identityConfig, "message.category")
    val Key = Configuration.getString(identityConfig, "message.key")

    val AggregatedName = Configuration.getString(identityConfig, "message.aggregated-name")

    /**
     * With no message class, the configured aggregated name is used, so all messages of an actor
     * share one identity. Otherwise the injected formatter turns the class into the name.
     */
    def apply(actorIdentity: Identity, messageClass: Class[_] = null): Identity = {
      val name = if (messageClass == null) AggregatedName else messageClassFormatter.formatToString(messageClass)
      Identity.createFor(Category, Key)
        .withName(name)
        .withParent(actorIdentity)
        .build
    }
  }

  // descriptors

  val descriptorConfig = Configuration.getExtendedConfig(metaConfig, "descriptor")

  object CustomMetricsDescriptor {
    /**
     * Read from the plain Config inside descriptorConfig because only a string is needed here,
     * whereas the descriptors below are built from the extended config itself.
     */
    val GroupName = Configuration.getString(descriptorConfig.getConfig, "custom-metrics.group-name")
  }

  object CustomEventsDescriptor {
    val GroupName = Configuration.getString(descriptorConfig.getConfig, "custom-events.group-name")
  }

  object DispatcherDescriptor {
    /**
     * Each descriptor is built from a path under the descriptor config, and these four cover
     * dispatcher queue and processing measures.
     */
    val QueueSize = Descriptor.fromConfig(descriptorConfig, "dispatcher.queue-size")
    val QueueTime = Descriptor.fromConfig(descriptorConfig, "dispatcher.queue-time")
    val ProcessingSize= Descriptor.fromConfig(descriptorConfig, "dispatcher.processing")
    val ProcessingTime = Descriptor.fromConfig(descriptorConfig, "dispatcher.processing-time")
  }

  object ActorDescriptor {
    val RunningActors = Descriptor.fromConfig(descriptorConfig, "actor.running-actors")
    val MailboxSize = Descriptor.fromConfig(descriptorConfig, "actor.mailbox-size")
    val StashSize = Descriptor.fromConfig(descriptorConfig, "actor.stash-size")
    val MailboxTime = Descriptor.fromConfig(descriptorConfig, "actor.mailbox-time")
    val ProcessedMessages = Descriptor.fromConfig(descriptorConfig, "actor.processed-messages")
    val SentMessages = Descriptor.fromConfig(descriptorConfig, "actor.sent-messages")
    val ProcessingTime = Descriptor.fromConfig(descriptorConfig, "actor.processing-time")
    val DroppedMessages = Descriptor.fromConfig(descriptorConfig, "actor.dropped-messages")

    /**
     * Limit descriptors paired with the mailbox, stash, mailbox-time and processing-time measures
     * above.
     */
    val MailboxSizeLimit = Descriptor.fromConfig(descriptorConfig, "actor.mailbox-size-limit")
    val StashSizeLimit = Descriptor.fromConfig(descriptorConfig, "actor.stash-size-limit")
    val MailboxTimeLimit = Descriptor.fromConfig(descriptorConfig, "actor.mailbox-time-limit")
    val ProcessingTimeLimit = Descriptor.fromConfig(descriptorConfig, "actor.processing-time-limit")

    val LogError = Descriptor.fromConfig(descriptorConfig, "actor.log-error")
    val LogWarning = Descriptor.fromConfig(descriptorConfig, "actor.log-warning")
    val UnhandledMessage = Descriptor.fromConfig(descriptorConfig, "actor.unhandled-message")
    val DeadLetter = Descriptor.fromConfig(descriptorConfig, "actor.dead-letter")
    val ActorFailure = Descriptor.fromConfig(descriptorConfig, "actor.actor-failure")

    /**
     * Remote send measures: message count, size, serialization time and large messages. The
     * receive side follows with the same four shapes.
     */
    val RemoteSentMessages = Descriptor.fromConfig(descriptorConfig, "actor.remote-sent-messages")
    val RemoteSentMessageSize = Descriptor.fromConfig(descriptorConfig, "actor.remote-sent-message-size")
    val RemoteSerializationTime = Descriptor.fromConfig(descriptorConfig, "actor.remote-serialization-time")
    val RemoteLargeMessageSent = Descriptor.fromConfig(descriptorConfig, "actor.remote-large-message-sent")

    val RemoteReceivedMessages = Descriptor.fromConfig(descriptorConfig, "actor.remote-received-messages")
    val RemoteReceivedMessageSize = Descriptor.fromConfig(descriptorConfig, "actor.remote-received-message-size")
    val RemoteDeserializationTime = Descriptor.fromConfig(descriptorConfig, "actor.remote-deserialization-time")
    val RemoteLargeMessageReceived = Descriptor.fromConfig(descriptorConfig, "actor.remote-large-message-received")

    val Errors = Descriptor.fromConfig(descriptorConfig, "actor.errors")
    val Warnings= Descriptor.fromConfig(descriptorConfig, "actor.warnings")
  }

  object RouterDescriptor {
    val RoutedMessages = Descriptor.fromConfig(descriptorConfig, "router.router-routed-messages")
    val RouterProcessingTime = Descriptor.fromConfig(descriptorConfig, "router.router-processing-time")
  }

  object NodeDescriptor {
    val NodeQuarantinedEvent = Descriptor.fromConfig(descriptorConfig, "node.node-quarantined-event")
    val PhiAccrualValue = Descriptor.fromConfig(descriptorConfig, "node.phi-accrual-value")
    val PhiAccrualThresholdValue = Descriptor.fromConfig(descriptorConfig, "node.phi-accrual-threshold-value")

    val ClusterCurrentEvent = Descriptor.fromConfig(descriptorConfig, "node.cluster-current-event")
    val ClusterNodeStatus = Descriptor.fromConfig(descriptorConfig, "node.cluster-node-status")
    val ClusterDomainEvent = Descriptor.fromConfig(descriptorConfig, "node.cluster-domain-event")
    val ClusterMemberEvent = Descriptor.fromConfig(descriptorConfig, "node.cluster-member-event")
    val NodeUnableToJoinEvent = Descriptor.fromConfig(descriptorConfig, "node.node-unable-to-join-event")
    val SplitBrainResolverEvent = Descriptor.fromConfig(descriptorConfig, "node.split-brain-resolver-event")
    val ClusterSingletonEvent = Descriptor.fromConfig(descriptorConfig, "node.cluster-singleton-event")
    val ReachableNodes = Descriptor.fromConfig(descriptorConfig, "node.reachable-nodes")
    val UnreachableNodes = Descriptor.fromConfig(descriptorConfig, "node.unreachable-nodes")

    /**
     * These shard descriptors live in NodeDescriptor but are read from the "shard." config path
     * rather than "node.".
     */
    val ShardRegionEvent = Descriptor.fromConfig(descriptorConfig, "shard.shard-region-event")
    val ShardRegionProxyEvent= Descriptor.fromConfig(descriptorConfig, "shard.shard-region-proxy-event")
    val ShardRegionMessagesDelivered = Descriptor.fromConfig(descriptorConfig, "shard.shard-region-messages-delivered")
    val ShardRegionCountValue = Descriptor.fromConfig(descriptorConfig, "shard.shard-region-count-value")
    val ShardCountValue = Descriptor.fromConfig(descriptorConfig, "shard.shard-count-value")
    val ShardEntityCountValue = Descriptor.fromConfig(descriptorConfig, "shard.shard-entity-count-value")
  }

  object StopwatchDescriptor {
    /**
     * Stopwatch descriptors, meant to be reported against the identities StopwatchIdentity
     * creates.
     */
    val StopwatchTime = Descriptor.fromConfig(descriptorConfig, "stopwatch.stopwatch-time")
    val StopwatchTimeLimit = Descriptor.fromConfig(descriptorConfig, "stopwatch.stopwatch-time-limit")
    val StopwatchRate = Descriptor.fromConfig(descriptorConfig, "stopwatch.stopwatch-rate")
    val StopwatchActiveTime = Descriptor.fromConfig(descriptorConfig, "stopwatch.stopwatch-active-time")
  }
}

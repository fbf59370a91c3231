package cinnamon.akka {

  import java.nio.ByteBuffer
  import akka.actor.{ ActorRef, Address, RootActorPath }
  import akka.event.Logging
  import akka.testremote.RemoteNodeRef
  import cinnamon.instrument.akka.ActorInstrumentation.EMPTY_CONTEXT
  import org.junit.jupiter.api.Assertions._
  import org.junit.jupiter.api.Test

  class ConnectionsRemoteTest {
    private val selectors = """cinnamon.akka.actors {
      "/user/*" { report-by = instance, experimental.connections = on, thresholds.remote-message-size = 100B }
      "/user/plain" { experimental.connections = off } }"""
    private val remote = new RemoteNodeRef(RootActorPath(Address("akka", "other", "10.0.0.2", 2552)) / "user" / "peer")
    /**
     * This segment names the remote node inside actor metrics. otherNode is the same segment under
     * the local node's metrics.
     */
    private val fromOther = "remote-nodes.other@10.0.0.2:2552"
    private val otherNode = s"metrics.nodes.test.$fromOther"

    private def withAgent(extraConfig: String = "")(test: TestAgent => Unit): Unit = {
      val agent = new TestAgent(selectors + "\n" + extraConfig)
      try test(agent) finally agent.close()
    }

    @Test def connectionsCountMessagesErrorsAndWarningsBetweenActorsAndFromRemoteNodes(): Unit = withAgent() { agent =>
      import agent._, instrumentation._
      // b logs an error or a warning through the event hooks, depending on the message, so the
      // sender's connection can be charged with it.
      val b = actorOf("b", {
        case "error"   => eventLogError(Logging.Error("b", getClass, "failed"))
        case "warning" => eventLogWarning(Logging.Warning("b", getClass, "odd"))
        case _         =>
      })
      // a forwards every message to b, which makes a the sender b sees.
      val a = actorOf("a", { case message => b ! message })
      a ! "hello"
      // error and warning each reach b once from a and once from the remote node.
      for (message <- Seq("error", "warning"); sender <- Seq(a, remote)) b.tell(message, sender)

      val aToB = actorMetric("/user/a", "connections./user/b")
      // a sends hello once, plus error and warning once each, all to b, which gives 3.
      assertTrue(await(meter(s"$aToB.sent-messages") == 3), "the current actor is the sender of what it tells")
      for (key <- Seq("errors", "warnings")) {
        assertTrue(await(meter(s"$otherNode.$key") == 1), key)
        // Each error or warning is charged to the a-to-b connection and to b's link from the
        // remote node, and the remote node's own meter is awaited as well.
        assertEquals(Seq(1L, 1L), Seq(meter(s"$aToB.$key"), meter(actorMetric("/user/b", s"$fromOther.$key"))), key)
      }
    }

    @Test def failuresAndDeadLettersCountAndActorsWithoutConnectionsDoNot(): Unit = withAgent() { agent =>
      import agent._, instrumentation._
      // While b processes, currentActorRef is b, so its failure is charged as an error on the
      // connection from the sender a.
      val b = actorOf("b", { case _ => eventActorFailure(CinnamonActorInstrumentation.currentActorRef, new Exception) })
      val (a, plain) = (actorOf("a"), actorOf("plain"))
      b.tell("fail", a)
      assertTrue(await(meter(actorMetric("/user/a", "connections./user/b.errors")) == 1), "an actor failure is an error")

      // A dead letter from a counts on a's connection to deadLetters. The one from the remote node
      // counts as remote-received on deadLetters and as a warning for that node.
      eventDeadLetter(b, "lost", a)
      eventDeadLetter(b, "lost", remote)
      for (metric <- Seq(actorMetric("/user/a", "connections.deadLetters.sent-messages"),
        s"metrics.akka.systems.test.deadLetters.$fromOther.remote-received-messages", s"$otherNode.warnings"))
        assertEquals(1L, meter(metric), metric)

      // plain has connections off, so neither telling it nor being told by it creates a connection
      // metric.
      actorTold(plain, "hello", a)
      actorTold(a, "hello", plain)
      assertEquals(Set.empty, names.filter(name => name.contains("plain") && name.contains("connections")))
    }

    @Test def remoteMessagesAreCountedSizedTimedAndLargeOnesReported(): Unit = withAgent() { agent =>
      import agent._, instrumentation._
      val (a, b) = (actorOf("a"), actorOf("b"))
      // remoteActorTold returns the context that remoteMessageSent takes, together with a size and
      // a time.
      val toOther = remoteActorTold(remote, "ping", a)
      remoteMessageSent("ping", toOther, 100, 1000L)
      remoteMessageSent("ping", toOther, 101, 3000L)
      remoteMessageReceived(b, "pong", remote, EMPTY_CONTEXT, 100, 2000L)
      remoteMessageReceived(b, "pong", remote, EMPTY_CONTEXT, 150, 4000L)

      // The histograms keep each recorded value: a has sizes 100 and 101 and times 1000 and 3000,
      // and b has the received sizes and times.
      for ((metric, values) <- Seq("a" -> "remote-sent-message-size" -> Seq(100, 101), "a" -> "remote-serialization-time" -> Seq(1000, 3000),
        "b" -> "remote-received-message-size" -> Seq(100, 150), "b" -> "remote-deserialization-time" -> Seq(2000, 4000)))
        assertEquals(values.map(_.toLong), histogram(messageMetric(s"/user/${metric._1}", metric._2)).getValues.toSeq, metric._2)
      for (metric <- Seq(messageMetric("/user/a", "remote-sent-messages"), messageMetric("/user/b", "remote-received-messages"),
        actorMetric("/user/a", s"$fromOther.remote-sent-messages"), actorMetric("/user/b", s"$fromOther.remote-received-messages"),
        s"$otherNode.remote-sent-messages"))
        assertEquals(2L, meter(metric), metric)

      // With a threshold of 100 bytes, 100 is not large but 101 and 150 are. So there is exactly
      // one event per direction, and it ends with the larger size.
      for ((event, size) <- Seq("Sent [metrics.akka.systems.test.actors./user/a]" -> 101, "Received [metrics.akka.systems.test.actors./user/b]" -> 150))
        assertEquals(Seq(true), awaitLogs(s"Remote Large Message $event").map(_.endsWith(s"size=$size}")), "only sizes above the threshold")
    }

    @Test def remoteContextsCarryStopwatchesToAnotherSystemAndTimingCanBeOff(): Unit = withAgent("cinnamon.akka.remote.serialization-timing = off") { agent =>
      import agent._, instrumentation._
      val (b, c) = (actorOf("b"), actorOf("c"))
      val buffer = ByteBuffer.allocate(256)
      // With no sender there is nothing to carry, so the empty context comes back.
      assertSame(EMPTY_CONTEXT, remoteActorTold(remote, "ping", ActorRef.noSender))
      val fromB = remoteActorTold(remote, "ping", b)
      // No stopwatch is active, so nothing is written, and deserializing zero bytes gives the
      // empty context.
      remoteSerializeContext(fromB, buffer)
      assertEquals(0, buffer.position(), "only stopwatches are written")
      assertSame(EMPTY_CONTEXT, remoteDeserializeContext(buffer, 0))
      // serialization-timing off still records sizes but not times, which gives counts of 1, 0, 1,
      // 0.
      remoteMessageSent("ping", fromB, 10, 1000L)
      remoteMessageReceived(c, "pong", remote, EMPTY_CONTEXT, 10, 1000L)
      assertEquals(Seq(1, 0, 1, 0), Seq("b" -> "remote-sent-message-size", "b" -> "remote-serialization-time", "c" -> "remote-received-message-size",
        "c" -> "remote-deserialization-time").map { case (actor, key) => histogram(messageMetric(s"/user/$actor", key)).size })

      // A stopwatch started one second ago is active while the context is serialized, then removed
      // locally. flip readies the buffer for the receiver.
      timekeeper.add("remote-call", System.nanoTime - 1000000000L)
      remoteSerializeContext(remoteActorTold(remote, "ping", ActorRef.noSender), buffer)
      timekeeper.remove("remote-call")
      buffer.flip()
      // A second agent, with system name other, plays the receiving node.
      val other = new TestAgent(selectors, "other")
      try {
        val (receiving, d) = (other.instrumentation, other.actorOf("d"))
        val keeper = receiving.timekeeper
        // own is active on the receiving thread. Dispatch swaps it for the sender's remote-call,
        // and completion must put it back.
        keeper.add("own")
        val previous = receiving.remoteMessageDispatch(d, "ping", remote, receiving.remoteDeserializeContext(buffer, buffer.limit))
        assertTrue(keeper.isActive("remote-call") && !keeper.isActive("own"))
        keeper.stop("remote-call")
        receiving.remoteMessageCompleted(d, "ping", remote, previous)
        assertTrue(keeper.isActive("own") && !keeper.isActive("remote-call"), "completion restores the thread's stopwatches")
        keeper.remove("own")
        // The recorded time includes the second before sending, because the start time travels in
        // the context.
        assertTrue(other.histogram("metrics.stopwatches.remote-call.stopwatch-time").getMin >= 1000000000L, "elapsed time goes on from the sender's")
      } finally other.close()
    }
  }
}

package akka.testremote {

  import akka.actor.{ ActorPath, ActorRef, ActorRefProvider, ActorRefScope, InternalActorRef }
  import akka.dispatch.sysmsg.SystemMessage

  /** A ref to an actor on another node: not local, and what is sent to it goes nowhere. */
  final class RemoteNodeRef(override val path: ActorPath) extends InternalActorRef with ActorRefScope {
    def isLocal = false
    def provider: ActorRefProvider = null
    def !(message: Any)(implicit sender: ActorRef = ActorRef.noSender): Unit = ()
    def start(): Unit = ()
    def resume(cause: Throwable): Unit = ()
    def suspend(): Unit = ()
    def restart(cause: Throwable): Unit = ()
    def stop(): Unit = ()
    def sendSystemMessage(message: SystemMessage): Unit = ()
    def getParent: InternalActorRef = null
    def getChild(name: Iterator[String]): InternalActorRef = null
    def isTerminated = false
  }
}

// Stand-in for the instrumentation agent (the host that loads this plug-in), not the agent.
package akka

/**
 * Lives inside the akka package so that the stand-in can name Akka's private[akka] types.
 */
package object agentstandin {
  type SystemMessage = akka.dispatch.sysmsg.SystemMessage
}

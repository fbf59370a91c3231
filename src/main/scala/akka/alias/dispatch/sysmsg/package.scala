/*
 * Re-exports Akka's internal system message types as type aliases under
 * akka.alias.dispatch.sysmsg, so code in that package can name Create, Watch, Failed and the
 * others without importing akka.dispatch.sysmsg directly.
 */
package akka.alias.dispatch

package object sysmsg {
  type SystemMessage = akka.dispatch.sysmsg.SystemMessage
  type Create = akka.dispatch.sysmsg.Create
  type Recreate = akka.dispatch.sysmsg.Recreate
  type Suspend = akka.dispatch.sysmsg.Suspend
  type Resume = akka.dispatch.sysmsg.Resume
  type Terminate = akka.dispatch.sysmsg.Terminate
  type Supervise = akka.dispatch.sysmsg.Supervise
  type Watch = akka.dispatch.sysmsg.Watch
  type Unwatch = akka.dispatch.sysmsg.Unwatch
  type Failed = akka.dispatch.sysmsg.Failed
  type DeathWatchNotification = akka.dispatch.sysmsg.DeathWatchNotification
}

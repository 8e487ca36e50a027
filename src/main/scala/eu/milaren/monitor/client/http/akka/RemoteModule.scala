/*
 * Binds one module name to a RemoteMonitor, so callers can send snapshots, deltas, messages and
 * incidents without repeating the name; each method forwards its payload unchanged.
 */
package eu.milaren.monitor.client.http.akka

import scala.concurrent.Future

private[monitor] case class RemoteModule(module: String, remoteMonitor: RemoteMonitor) {
  import RemoteMonitor._
  def sendSnapshot(snapshot: StatePayload): Future[ETagged[Unit]] = remoteMonitor.sendSnapshot(module, snapshot)
  def sendDelta(delta: DeltaPayload): Future[ETagged[CommandResponse]] = remoteMonitor.sendDelta(module, delta)
  def sendMessage(message: MessagePayload): Future[Unit] = remoteMonitor.sendMessage(module, message)
  def sendIncident(incident: IncidentPayload): Future[Unit] = remoteMonitor.sendIncident(module, incident)
}

/*
 * Defines the asynchronous contract for sending module snapshots, deltas, messages and incidents,
 * along with the payload types it uses. The companion's apply wraps an ApacheRemoteMonitor in Akka
 * TypedProps, so the trait serves as a typed actor interface.
 */
package eu.milaren.monitor.client.http.akka

import akka.actor._
import scala.concurrent._
import scala.concurrent.duration._
import eu.milaren.monitor.client.http.akka.AkkaClient.ClientSettings
import eu.milaren.monitor.client.http.akka.Model._
import eu.milaren.monitor.client.http.akka.StateDiffs.{ModuleState, StateDiff}

private[monitor] trait RemoteMonitor {
  import RemoteMonitor._

  def sendSnapshot(module: String, snapshot: StatePayload): Future[ETagged[Unit]]
  def sendDelta(module: String, delta: DeltaPayload): Future[ETagged[CommandResponse]]
  def sendMessage(module: String, message: MessagePayload): Future[Unit]
  def sendIncident(module: String, incident: IncidentPayload): Future[Unit]
}

private[monitor] object RemoteMonitor {
  type StatePayload = ModuleState
  type DeltaPayload = ETagged[StateDiff]

  /**
   * Pairs a value with an optional tag; a delta payload is itself an ETagged StateDiff.
   */
  case class ETagged[T](value: T, tag: Option[String])

  type MessagePayload = Message
  type IncidentPayload = Incident

  /**
   * Sealed, so a delta reply can only be Ok or SnapshotRequired.
   */
  sealed trait CommandResponse
  case object Ok extends CommandResponse
  case object SnapshotRequired extends CommandResponse

  def apply(settings: ClientSettings): TypedProps[RemoteMonitor] = {
    // Calls through the typed-actor proxy get a 60-second timeout.
    TypedProps(classOf[RemoteMonitor], new ApacheRemoteMonitor(settings))
      .withTimeout(60.seconds)
  }
}

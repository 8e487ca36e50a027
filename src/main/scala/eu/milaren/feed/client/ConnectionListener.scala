/*
 * Callbacks a feed client makes about each server connection, keyed by address; only
 * connectionStateChanged must be implemented, the others default to doing nothing.
 */
package eu.milaren.feed.client

trait ConnectionListener {
  def connectionStateChanged(address: String, state: ConnectionListener.ConnectionState): Unit

  def heartbeatResponseReceived(address: String, rttMillis: Long): Unit = {}

  def throttlingStarted(address: String, timestamp: Long): Unit = {}

  def throttlingStopped(address: String, startTimestamp: Long, endTimestamp: Long, skippedQuotes: Int): Unit = {}
}

object ConnectionListener {

  sealed trait ConnectionState

  object ConnectionState {
    case class Online(address: String) extends ConnectionState

    case class Disconnected(message: String) extends ConnectionState
  }
}

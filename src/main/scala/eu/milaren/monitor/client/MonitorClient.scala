/*
 * Client for the monitor: indicators addressed by class, an optional resource id and a path, plus
 * incidents and JSON-valued properties. apply builds the Akka-based implementation on the given
 * actor system.
 */
package eu.milaren.monitor.client

import akka.actor.ActorSystem
import com.typesafe.config.Config
import eu.milaren.businesslog.RawJsonValue
import eu.milaren.monitor.client.http.akka.AkkaClient.ClientSettings
import eu.milaren.monitor.client.http.akka.MonitorAkkaClient

trait MonitorClient {
  def indicator(clazz: String, resourceId: Option[String], path: String*): Indicator

  /**
   * Same as the full form, with no resource id.
   */
  def indicator(clazz: String, path: String*): Indicator = indicator(clazz, None, path: _*)

  def reportIncident(`type`: String, key: String, subject: String, message: String): Unit

  def setProperty(name: String, value: RawJsonValue): Unit

  def shutdown(): Unit
}

object MonitorClient {

  /** The Akka client, an actor of the system, sending to the monitor that milaren.monitor.* names. */
  def apply(system: ActorSystem, config: Config): MonitorClient =
    MonitorAkkaClient(ClientSettings.fromConfig(config))(system)
}

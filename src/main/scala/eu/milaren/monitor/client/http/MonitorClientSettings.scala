/*
 * Reads the monitor client's settings from milaren.monitor.* in the given config. Each value is
 * read eagerly when the class is constructed, so a missing required key fails construction.
 */
package eu.milaren.monitor.client.http

import java.util.concurrent.TimeUnit

import com.typesafe.config.Config
import eu.milaren.environment.AppSettings

import scala.concurrent.duration.FiniteDuration

class MonitorClientSettings(config: Config) {
  private def key(name: String) = s"milaren.monitor.$name"

  /**
   * The config duration is taken in whole milliseconds, so any finer part is dropped.
   */
  private def duration(name: String) = FiniteDuration(config.getDuration(key(name)).toMillis, TimeUnit.MILLISECONDS)

  /** The module name qualified by the host it runs on, e.g. feed-client@host. */
  val fullModuleName: String = {
    val app = new AppSettings(config)
    s"${app.module}@${app.host}"
  }
  val url: String = config.getString(key("url"))
  val heartbeatInterval: FiniteDuration = duration("heartbeat-interval")
  val maxConnections: Int = config.getInt(key("max-connections"))
  val compressRequests: Boolean = config.getBoolean(key("compress-requests"))
  val requestTimeout: FiniteDuration = duration("request-timeout")
}

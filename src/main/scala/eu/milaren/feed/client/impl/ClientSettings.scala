/*
 * Holds the client's timing, socket and buffer options and builds them from a Typesafe Config
 * block, turning each duration into a Scala FiniteDuration by way of nanoseconds.
 */
package eu.milaren.feed.client.impl

import java.util.concurrent.TimeUnit

import com.typesafe.config.Config
import scala.concurrent.duration._

private[impl] case class ClientSettings(
    idleTimeout: FiniteDuration,
    heartbeatTimeout: FiniteDuration,
    heartbeatInterval: FiniteDuration,
    reconnectInterval: FiniteDuration,
    tcpNoDelay: Boolean,
    latencyMetricsWindow: Int,
    preferDirectBuffers: Boolean
)

private[impl] object ClientSettings {
  /**
   * Reads every key relative to the given config, including the nested monitoring path, so callers
   * pass the client's own section. A missing or mistyped key makes the Config getter throw instead
   * of falling back to a default.
   */
  def fromConfig(config: Config) = ClientSettings(
    idleTimeout = Duration.fromNanos(
      config.getDuration("idle-timeout", TimeUnit.NANOSECONDS)
    ),
    heartbeatTimeout = Duration.fromNanos(
      config.getDuration("heartbeat-timeout", TimeUnit.NANOSECONDS)
    ),
    heartbeatInterval = Duration.fromNanos(
      config.getDuration("heartbeat-interval", TimeUnit.NANOSECONDS)
    ),
    reconnectInterval = Duration.fromNanos(
      config.getDuration("reconnect-interval", TimeUnit.NANOSECONDS)
    ),
    tcpNoDelay = config.getBoolean("tcp-nodelay"),
    latencyMetricsWindow = config.getInt("monitoring.latency-metric-window"),
    preferDirectBuffers = config.getBoolean("prefer-direct-buffers")
  )

}

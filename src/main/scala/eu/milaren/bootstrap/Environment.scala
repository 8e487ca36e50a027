package eu.milaren.bootstrap

import com.codahale.metrics.MetricRegistry
import eu.milaren.monitor.client.MonitorClient

/**
 * What the running program hands to its parts: its metric registry and its monitor client.
 */
trait Environment {
  def metrics: MetricRegistry
  def monitor: MonitorClient
}

/*
 * Reads metrics settings under milaren.metrics from a Config; only the Graphite flag is read
 * eagerly.
 */
package eu.milaren.metrics

import com.typesafe.config.Config
import eu.milaren.environment.AppSettings

private[metrics] class MetricsSettings(config: Config) {

  def metricKey(key: String) = s"milaren.metrics.$key"

  val graphiteEnabled: Boolean = config.getBoolean(metricKey("graphite.enabled"))

  lazy val prefix: String = {
    val appSettings = new AppSettings(config)
    s"${appSettings.host}.${appSettings.module}"
  }

  /**
   * Lazy: a missing host or port fails only on first access.
   */
  lazy val graphiteHost: String = config.getString(metricKey("graphite.host"))
  lazy val graphitePort: Int = config.getInt(metricKey("graphite.port"))
}

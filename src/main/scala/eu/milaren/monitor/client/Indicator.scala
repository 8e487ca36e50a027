/*
 * Handle to one monitor indicator; setStatus returns an Indicator, and remove takes the indicator
 * away.
 */
package eu.milaren.monitor.client

trait Indicator {
  def setStatus(status: IndicatorStatus, humanReadableStatus: String, message: String, statusType: String): Indicator

  def remove(): Unit
}

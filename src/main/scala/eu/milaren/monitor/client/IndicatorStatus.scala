/*
 * The two statuses an indicator can have: OK and ERROR.
 */
package eu.milaren.monitor.client

sealed trait IndicatorStatus

object IndicatorStatus {
  case object OK extends IndicatorStatus
  case object ERROR extends IndicatorStatus
}

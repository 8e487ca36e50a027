/*
 * Three notification levels: INFO, WARNING and ERROR.
 */
package eu.milaren.monitor.client

sealed trait NotifyLevel

object NotifyLevel {
  case object INFO extends NotifyLevel
  case object WARNING extends NotifyLevel
  case object ERROR extends NotifyLevel
}

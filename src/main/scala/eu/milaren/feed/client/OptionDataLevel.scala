/*
 * Sealed three-value option-data setting, so matches on it are checked for exhaustiveness.
 */
package eu.milaren.feed.client

sealed trait OptionDataLevel

object OptionDataLevel {
  case object Disabled extends OptionDataLevel
  case object All extends OptionDataLevel
  case object OptionSpecific extends OptionDataLevel
}

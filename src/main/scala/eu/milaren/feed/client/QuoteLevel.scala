/*
 * Sealed four-value quote setting; its Disabled is a separate object from
 * OptionDataLevel.Disabled.
 */
package eu.milaren.feed.client

sealed trait QuoteLevel

object QuoteLevel {
  case object BestPrice extends QuoteLevel
  case object BestPriceSize extends QuoteLevel
  case object MarketDepth extends QuoteLevel
  case object Disabled extends QuoteLevel
}

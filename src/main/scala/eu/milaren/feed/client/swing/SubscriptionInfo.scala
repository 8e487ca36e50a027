/*
 * Represents one feed subscription as an immutable value with a total sort order and a compact
 * text summary of its flags. compareTo delegates to the companion's tuple ordering, which sorts by
 * server, then instrument, then each level and flag in declaration order.
 */
package eu.milaren.feed.client.swing

import eu.milaren.feed.client._

object SubscriptionInfo {

  /**
   * Ranks BestPrice lowest and Disabled highest, so a disabled level sorts after enabled ones when
   * the earlier fields match.
   */
  private implicit val levelOrdering: Ordering[QuoteLevel] = Ordering.by {
    case QuoteLevel.BestPrice => 0
    case QuoteLevel.BestPriceSize => 1
    case QuoteLevel.MarketDepth => 2
    case QuoteLevel.Disabled => 3
  }

  private implicit val optionDataLevelOrdering: Ordering[OptionDataLevel] = Ordering.by {
    case OptionDataLevel.All => 0
    case OptionDataLevel.OptionSpecific => 1
    case OptionDataLevel.Disabled => 2
  }

  private val ordering: Ordering[SubscriptionInfo] = Ordering.by(subInfo => (
    subInfo.server,
    subInfo.instrument,
    subInfo.quoteLevel,
    subInfo.trades,
    subInfo.auxData,
    subInfo.bondData,
    subInfo.optionDataLevel,
    subInfo.forceSubscribe,
    subInfo.filterBySchedule
  ))

}

case class SubscriptionInfo(
  server: String,
  instrument: String,
  quoteLevel: QuoteLevel,
  trades: Boolean,
  auxData: Boolean,
  bondData: Boolean,
  optionDataLevel: OptionDataLevel,
  forceSubscribe: Boolean,
  filterBySchedule: Boolean
) extends Comparable[SubscriptionInfo] with Serializable {

  val name = server.replaceFirst("^feed://", "")

  override def compareTo(o: SubscriptionInfo): Int = SubscriptionInfo.ordering.compare(this, o)

  /**
   * Joins the tokens with "+", so MarketDepth, OptionSpecific and trades give "MD+ODS+T"; if
   * everything is disabled the result is empty.
   */
  def flagDescription = {
    def ifEnabled(flag: Boolean, name: String) = if (flag) Seq(name) else Seq.empty

    val levelFlags = quoteLevel match {
      case QuoteLevel.BestPrice => Seq("BP")
      case QuoteLevel.BestPriceSize => Seq("BPS")
      case QuoteLevel.MarketDepth => Seq("MD")
      case QuoteLevel.Disabled => Seq.empty
    }

    val optionFlags = optionDataLevel match {
      case OptionDataLevel.All => Seq("ODA")
      case OptionDataLevel.OptionSpecific => Seq("ODS")
      case OptionDataLevel.Disabled => Seq.empty
    }

    (levelFlags ++ optionFlags ++ ifEnabled(trades, "T") ++ ifEnabled(auxData, "AD") ++ ifEnabled(bondData, "BD")).mkString("+")
  }
}

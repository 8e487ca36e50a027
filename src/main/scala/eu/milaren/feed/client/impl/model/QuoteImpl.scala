/*
 * Immutable quote with a bid and an ask Side, keeping the provider timestamp as a plain Long with
 * a sentinel rather than as an Option. Instances come from the companion, whose apply turns the
 * Option into that sentinel and providerTimestamp turns it back. Best-level lookups are passed on
 * to each Side.
 */
package eu.milaren.feed.client.impl.model

import com.velnelio.commons.utils.text.PrettyPrinting._
import eu.milaren.feed.client.{Level, Quote, Side}

private[client] class QuoteImpl(
  override val timestamp: Long,
  _providerTimestamp: Long,
  override val matchesSchedule: Boolean,
  override val bid: Side,
  override val ask: Side
) extends Quote {
  /**
   * Long.MinValue means absent. The value stored by apply(None) reads back as None.
   */
  def providerTimestamp: Option[Long] = {
    if(_providerTimestamp == Long.MinValue) None else Some(_providerTimestamp)
  }
  /**
   * Nothing is cached; each call asks the Side again.
   */
  def bestBid: Option[Level] = bid.best
  def bestBidPrice: Option[java.math.BigDecimal] = bid.bestPrice
  def bestAsk: Option[Level] = ask.best
  def bestAskPrice: Option[java.math.BigDecimal] = ask.bestPrice

  override def toString(): String = {
    pp"Quote(timestamp: $timestamp, providerTimestamp: $providerTimestamp, bid: $bid, ask: $ask)"
  }
}

private[client] object QuoteImpl {
  /**
   * Stores Long.MinValue, so providerTimestamp returns None.
   * matchesSchedule is true here, unlike OptionDataImpl.empty.
   */
  def empty(timestamp: Long): QuoteImpl = {
    new QuoteImpl(timestamp, Long.MinValue, matchesSchedule = true, Side.empty, Side.empty)
  }

  def apply(timestamp: Long, providerTimestamp: Option[Long],
            matchesSchedule: Boolean, bid: Side, ask: Side): QuoteImpl = {
    // Some(Long.MinValue) is stored the same way as None, so apply(t, Some(Long.MinValue), ...)
    // reads back as providerTimestamp None.
    new QuoteImpl(timestamp, providerTimestamp.getOrElse(Long.MinValue), matchesSchedule, bid, ask)
  }
}

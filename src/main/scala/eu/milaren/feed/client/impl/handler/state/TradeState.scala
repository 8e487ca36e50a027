/*
 * Holds the latest trade as mutable primitive fields, which update overwrites in full from a
 * protocol trade, and builds a fresh TradeImpl from them on demand. Until update stores a
 * non-negative timestamp, tradeOpt reports no trade.
 */
package eu.milaren.feed.client.impl.handler.state

import eu.milaren.feed.client.Trade
import eu.milaren.feed.client.impl.handler.Decimals
import eu.milaren.feed.client.impl.model.TradeImpl
import eu.milaren.feed.model
import eu.milaren.feed.proto.server.{Trade => ProtoTrade}

private [state] class TradeState {
  import Decimals._
  
  // Long.MinValue marks that no trade has arrived yet. Because initialized checks timestamp >= 0,
  // any negative timestamp also counts as uninitialized.
  private[this] var timestamp: Long = Long.MinValue
  private[this] var providerTimestamp: Long = Long.MinValue

  private[this] var matchesSchedule: Boolean = false

  private[this] var priceScale: Int = InvalidScale
  private[this] var priceValue: Long = 0
  private[this] var sizeScale: Int = InvalidScale
  private[this] var sizeValue: Long = 0

  private[this] var dailyVolumeScale: Int = InvalidScale
  private[this] var dailyVolumeValue: Long = 0

  private[this] var side: Option[model.TradeSide] = None
  private[this] var id: Option[String] = None

  def update(proto: ProtoTrade): Unit = {
    timestamp = proto.getTimestamp
    // A null provider timestamp is stored as Long.MinValue, the same sentinel used before any
    // update.
    providerTimestamp = proto.getProviderTimestamp match {
      case null => Long.MinValue
      case x => x
    }
    matchesSchedule = proto.getMatchesSchedule
    priceScale = proto.getPriceScale
    priceValue = proto.getPriceValue
    sizeScale = proto.getSizeScale
    sizeValue = proto.getSizeValue

    // A missing daily volume resets the scale to InvalidScale and the value to 0, so the previous
    // trade's volume does not carry over.
    proto.getDailyTradingVolume match {
      case null =>
        dailyVolumeScale = InvalidScale
        dailyVolumeValue = 0
      case v =>
        dailyVolumeScale = v.getScale
        dailyVolumeValue = v.getValue
    }

    side = proto.getTradeSide match {
      case ProtoTrade.TradeSide.UNSPECIFIED =>
        None
      case ProtoTrade.TradeSide.BUY =>
        Some(model.TradeBuy)
      case ProtoTrade.TradeSide.SELL =>
        Some(model.TradeSell)
    }

    id = Option(proto.getId)
  }

  def initialized: Boolean = timestamp >= 0
  def tradeOpt: Option[Trade] = if (initialized) Some(trade) else None

  // Builds a new object from the current fields on each call without checking initialized;
  // tradeOpt adds that check.
  def trade = new TradeImpl(
    timestamp = timestamp,
    _providerTimestamp = providerTimestamp,
    matchesSchedule = matchesSchedule,
    priceScale = priceScale,
    priceValue = priceValue,
    sizeScale = sizeScale,
    sizeValue = sizeValue,
    dailyVolumeScale = dailyVolumeScale,
    dailyVolumeValue = dailyVolumeValue,
    side = side,
    id = id,
  )
}

/*
 * Immutable trade that keeps price, size and daily volume as primitive scale and value pairs,
 * turning them into BigDecimal through Decimals only when read. The provider timestamp uses the
 * same Long.MinValue sentinel as QuoteImpl, and side and id are held as given.
 */
package eu.milaren.feed.client.impl.model

import com.velnelio.commons.utils.text.PrettyPrinting._
import eu.milaren.feed.client.Trade
import eu.milaren.feed.client.impl.handler.Decimals
import eu.milaren.feed.client.impl.handler.Decimals.decimal
import eu.milaren.feed.model.TradeSide

private[client] class TradeImpl(
  override val timestamp: Long,
  _providerTimestamp: Long,
  override val matchesSchedule: Boolean,
  priceScale: Int,
  priceValue: Long,
  sizeScale: Int,
  sizeValue: Long,
  dailyVolumeScale: Int,
  dailyVolumeValue: Long,
  override val side: Option[TradeSide],
  override val id: Option[String]
) extends Trade {
  override def providerTimestamp: Option[Long] = {
    if(_providerTimestamp == Long.MinValue) None else Some(_providerTimestamp)
  }
  /**
   * Price and size are rebuilt from scale and value on every call. Only dailyVolume is optional.
   */
  override def price: java.math.BigDecimal = decimal(priceScale, priceValue)
  override def size: java.math.BigDecimal = decimal(sizeScale, sizeValue)
  /**
   * Decimals.optDecimal decides from the pair itself whether a volume exists, so callers must pass
   * the encoding it expects for none.
   */
  override def dailyVolume: Option[java.math.BigDecimal] = Decimals.optDecimal(
    dailyVolumeScale, dailyVolumeValue)

  /**
   * Side and id are not printed.
   */
  override def toString(): String = {
    pp"Trade(timestamp: $timestamp, providerTimestamp: $providerTimestamp, price: $price, size: $size, dailyVolume: $dailyVolume)"
  }
}

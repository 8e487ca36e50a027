/*
 * Represents a price level whose price and size are kept as raw scale and unscaled long, rebuilt
 * into BigDecimals through Decimals.decimal on each access. The companion goes the other way, from
 * BigDecimals.
 */
package eu.milaren.feed.client.impl.model

import java.math.{BigDecimal => BD}

import com.velnelio.commons.utils.text.PrettyPrinting._
import eu.milaren.feed.client.Level
import eu.milaren.feed.client.impl.handler.Decimals

private[client] class LevelImpl(
    override val rawPriceScale: Int,
    override val rawPriceValue: Long,
    override val rawSizeScale: Int,
    override val rawSizeValue: Long,
    override val quoteId: Option[String]
) extends Level {

  override def price: BD = Decimals.decimal(rawPriceScale, rawPriceValue)

  override def size: BD = Decimals.decimal(rawSizeScale, rawSizeValue)

  override def toString: String = pp"$price @ $size"
}

private[client] object LevelImpl {
  /**
   * Each BigDecimal keeps its own scale, so a price of 1.50 stores scale 2, with the unscaled part
   * taken from Decimals.unscaledValue.
   */
  def apply(price: BD, size: BD, quoteId: Option[String]): LevelImpl =
    new LevelImpl(
      rawPriceScale = price.scale,
      rawPriceValue = Decimals.unscaledValue(price),
      rawSizeScale = size.scale,
      rawSizeValue = Decimals.unscaledValue(size),
      quoteId = quoteId
    )
}

/*
 * Holds bid and ask yields as pairs of scale and unscaled long, which Decimals.optDecimal turns
 * into optional BigDecimals on each read.
 */
package eu.milaren.feed.client.impl.model

import eu.milaren.feed.client.Yield
import eu.milaren.feed.client.impl.handler.Decimals

private[client] class YieldImpl(
  bidScale: Int,
  bidValue: Long,
  askScale: Int,
  askValue: Long
) extends Yield {
  override def bid: Option[java.math.BigDecimal] = Decimals.optDecimal(bidScale, bidValue)
  override def ask: Option[java.math.BigDecimal] = Decimals.optDecimal(askScale, askValue)
}

private[client] object YieldImpl {
  /**
   * Uses scale 0 rather than Decimals.InvalidScale for both sides.
   */
  def empty: YieldImpl = new YieldImpl(0, 0, 0, 0)
}

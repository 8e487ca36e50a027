/*
 * Stores option analytics as primitive fields and exposes each through an Option accessor.
 * Long.MinValue marks a missing provider timestamp and NaN marks each missing Double. The
 * theoretical price is stored as a scale and unscaled long, and Decimals.optDecimal turns it into
 * a BigDecimal on each read.
 */
package eu.milaren.feed.client.impl.model

import eu.milaren.feed.client.OptionData
import eu.milaren.feed.client.impl.handler.Decimals

private[client] class OptionDataImpl(
  override val timestamp: Long,
  _providerTimestamp: Long,
  override val matchesSchedule: Boolean,
  _impliedVolatility: Double,
  _delta: Double,
  _vega: Double,
  _theta: Double,
  _gamma: Double,
  theoreticalPriceScale: Int,
  theoreticalPriceValue: Long,
  _impliedForwardPrice: Double,
  _riskFreeRate: Double,
  _volatilityIndex: Double,
  _rho: Double
) extends OptionData {
  /**
   * NaN never equals itself, so isNaN is needed to spot the marker; 0.0 still yields Some(0.0).
   */
  private def optDouble(from: Double): Option[Double] = {
    if (from.isNaN) None else Some(from)
  }

  /**
   * A genuine timestamp equal to Long.MinValue would also read as None.
   */
  override def providerTimestamp: Option[Long] = {
    if (_providerTimestamp == Long.MinValue) None else Some(_providerTimestamp)
  }
  override def impliedVolatility: Option[Double] = optDouble(_impliedVolatility)
  override def delta: Option[Double] = optDouble(_delta)
  override def vega: Option[Double] = optDouble(_vega)
  override def theta: Option[Double] = optDouble(_theta)
  override def gamma: Option[Double] = optDouble(_gamma)
  override def theoreticalPrice: Option[java.math.BigDecimal] = {
    Decimals.optDecimal(theoreticalPriceScale, theoreticalPriceValue)
  }
  override def impliedForwardPrice: Option[Double] = optDouble(_impliedForwardPrice)
  override def riskFreeRate: Option[Double] = optDouble(_riskFreeRate)
  override def volatilityIndex: Option[Double] = optDouble(_volatilityIndex)
  override def rho: Option[Double] = optDouble(_rho)
}

private[client] object OptionDataImpl {
  /**
   * Sets every Double to NaN and the provider timestamp to Long.MinValue, and passes
   * Decimals.InvalidScale with a zero value for the theoretical price.
   */
  def empty(timestamp: Long): OptionDataImpl = new OptionDataImpl(
    timestamp,
    Long.MinValue,
    matchesSchedule = false,
    Double.NaN,
    Double.NaN,
    Double.NaN,
    Double.NaN,
    Double.NaN,
    Decimals.InvalidScale,
    0L,
    Double.NaN,
    Double.NaN,
    Double.NaN,
    Double.NaN
  )
}

/*
 * Holds bond data with money amounts stored as scale and unscaled-value pairs, each turned into an
 * Option[BigDecimal] by Decimals.optDecimal on every call. The provider timestamp and next coupon
 * date use Long.MinValue to mean absent.
 */
package eu.milaren.feed.client.impl.model

import java.math.BigDecimal

import eu.milaren.feed.client.{BondData, Yield}
import eu.milaren.feed.client.impl.handler.Decimals

private[client] class BondDataImpl(
    override val timestamp: Long,
    _providerTimestamp: Long,
    override val matchesSchedule: Boolean,
    dirtyPriceScale: Int,
    dirtyPriceValue: Long,
    _nextCouponDate: Long,
    couponPaymentAmountScale: Int,
    couponPaymentAmountValue: Long,
    accruedInterestScale: Int,
    accruedInterestValue: Long,
    override val yields: Option[Yield]
) extends BondData {

  /**
   * Only Long.MinValue maps to None, and any other value, 0 included, comes back as Some.
   */
  override def providerTimestamp: Option[Long] =
    if (_providerTimestamp == Long.MinValue) None else Some(_providerTimestamp)

  override def dirtyPrice: Option[BigDecimal] =
    Decimals.optDecimal(dirtyPriceScale, dirtyPriceValue)

  override def nextCouponDate: Option[Long] =
    if (_nextCouponDate == Long.MinValue) None else Some(_nextCouponDate)

  override def couponPaymentAmount: Option[BigDecimal] =
    Decimals.optDecimal(couponPaymentAmountScale, couponPaymentAmountValue)

  override def accruedInterest: Option[BigDecimal] =
    Decimals.optDecimal(accruedInterestScale, accruedInterestValue)
}

private[client] object BondDataImpl {
  /**
   * Both optional longs get Long.MinValue so they read as None, while yields is
   * Some(YieldImpl.empty) rather than None.
   */
  def empty(timestamp: Long) =
    new BondDataImpl(
      timestamp,
      Long.MinValue,
      matchesSchedule = false,
      0,
      0L,
      Long.MinValue,
      0,
      0L,
      0,
      0L,
      Some(YieldImpl.empty)
    )
}

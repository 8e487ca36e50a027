/*
 * Holds the most recent bond analytics message for an instrument and exposes it as client
 * BondData. update overwrites every field: absent boxed longs become Long.MinValue, absent
 * decimals become an invalid scale with value 0, and the yields list goes to a YieldState.
 * bondDataOpt reports nothing until the first update. bondData always builds an object from the
 * current fields.
 */
package eu.milaren.feed.client.impl.handler.state

import eu.milaren.feed.client.impl.handler.Decimals
import eu.milaren.feed.client.impl.model.BondDataImpl
import eu.milaren.feed.proto.server.BondData

private[state] class BondDataState {
  /**
   * Set by the first update and never cleared. It is what separates data never received from a
   * message whose fields were all absent.
   */
  private[this] var initialized: Boolean = false
  private[this] var timestamp: Long = 0
  private[this] var providerTimestamp: Long = Long.MinValue
  private[this] var matchesSchedule: Boolean = false
  private[this] var dirtyPriceScale: Int = Decimals.InvalidScale
  private[this] var dirtyPriceValue: Long = 0
  private[this] var nextCouponDate: Long = Long.MinValue
  private[this] var couponPaymentAmountScale: Int = Decimals.InvalidScale
  private[this] var couponPaymentAmountValue: Long = 0
  private[this] var accruedInterestScale: Int = Decimals.InvalidScale
  private[this] var accruedInterestValue: Long = 0
  private[this] val yields = new YieldState

  def update(update: BondData): Unit = {
    initialized = true
    timestamp = update.getTimestamp
    val updateProviderTimestamp = update.getProviderTimestamp
    // The provider timestamp arrives boxed, so null means absent and is stored as Long.MinValue,
    // the same marker nextCouponDate uses below.
    if (updateProviderTimestamp == null) providerTimestamp = Long.MinValue
    else providerTimestamp = updateProviderTimestamp
    matchesSchedule = update.getMatchesSchedule
    val dirtyPrice = update.getDirtyPrice
    if (dirtyPrice == null) {
      dirtyPriceScale = Decimals.InvalidScale
      dirtyPriceValue = 0
    } else {
      dirtyPriceScale = dirtyPrice.getScale
      dirtyPriceValue = dirtyPrice.getValue
    }
    val updateNextCouponDate = update.getNextCouponDate
    if (updateNextCouponDate == null) nextCouponDate = Long.MinValue
    else nextCouponDate = updateNextCouponDate
    val couponPaymentAmount = update.getCouponPaymentAmount
    if (couponPaymentAmount == null) {
      couponPaymentAmountScale = Decimals.InvalidScale
      couponPaymentAmountValue = 0
    } else {
      couponPaymentAmountScale = couponPaymentAmount.getScale
      couponPaymentAmountValue = couponPaymentAmount.getValue
    }
    val accruedInterest = update.getAccruedInterest
    if (accruedInterest == null) {
      accruedInterestScale = Decimals.InvalidScale
      accruedInterestValue = 0
    } else {
      accruedInterestScale = accruedInterest.getScale
      accruedInterestValue = accruedInterest.getValue
    }
    // Yields are kept in YieldState rather than in fields here, and bondData reads them back
    // through yields.yields.
    yields.update(update.getYields)
  }

  /**
   * Always wraps the yields in Some, even before any update. Callers that need to know whether
   * data has arrived should use bondDataOpt.
   */
  def bondData: eu.milaren.feed.client.BondData =
    new BondDataImpl(timestamp, providerTimestamp,
      matchesSchedule, dirtyPriceScale,
      dirtyPriceValue, nextCouponDate,
      couponPaymentAmountScale, couponPaymentAmountValue,
      accruedInterestScale, accruedInterestValue,
      Some(yields.yields)
    )

  def bondDataOpt: Option[eu.milaren.feed.client.BondData] =
    if (initialized) Some(this.bondData)
    else None
}

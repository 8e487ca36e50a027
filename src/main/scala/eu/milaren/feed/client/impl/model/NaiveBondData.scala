/*
 * Immutable case classes carrying bond quote values and bid/ask yields as the client's BondData
 * and Yield types, visible only inside the client package.
 */
package eu.milaren.feed.client.impl.model

import java.math.BigDecimal

import eu.milaren.feed.client.{BondData, Yield}

/**
 * Only timestamp and matchesSchedule are required; every other field is an Option, so an absent
 * value is None, and yields nests a Yield such as NaiveYield.
 */
private[client] case class NaiveBondData(
                                          timestamp: Long,
                                          providerTimestamp: Option[Long],
                                          matchesSchedule: Boolean,
                                          dirtyPrice: Option[BigDecimal],
                                          nextCouponDate: Option[Long],
                                          couponPaymentAmount: Option[BigDecimal],
                                          accruedInterest: Option[BigDecimal],
                                          yields: Option[Yield]) extends BondData

/**
 * Bid and ask are optional independently, so a yield with only one side can be represented.
 */
private[client] case class NaiveYield(bid: Option[BigDecimal],
                                      ask: Option[BigDecimal]) extends Yield

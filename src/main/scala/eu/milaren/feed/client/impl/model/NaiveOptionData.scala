/*
 * Holds one immutable snapshot of option analytics as an OptionData: a required timestamp and
 * schedule flag, with each Greek, price and rate optional so absent values stay None.
 */
package eu.milaren.feed.client.impl.model

import eu.milaren.feed.client.OptionData
import java.math.BigDecimal

private[client] case class NaiveOptionData(
  timestamp: Long,
  providerTimestamp: Option[Long],
  matchesSchedule: Boolean,
  impliedVolatility: Option[Double],
  delta: Option[Double],
  vega: Option[Double],
  theta: Option[Double],
  gamma: Option[Double],
  theoreticalPrice: Option[BigDecimal],
  impliedForwardPrice: Option[Double],
  riskFreeRate: Option[Double],
  volatilityIndex: Option[Double],
  rho: Option[Double]
) extends OptionData

/*
 * Tracks the latest option analytics for an instrument and exposes them as client OptionData.
 * Greeks and other ratios are plain doubles, the theoretical price is a scale and value decimal
 * with an invalid-scale marker, and a missing provider timestamp becomes Long.MinValue. update
 * replaces everything from one message, and optionDataOpt stays None until that has happened once.
 */
package eu.milaren.feed.client.impl.handler.state

import eu.milaren.feed.client.impl.handler.Decimals
import eu.milaren.feed.client.impl.model.OptionDataImpl
import eu.milaren.feed.client.{OptionData => ClientOptionData}
import eu.milaren.feed.proto.server.{OptionData => ProtoOptionData}

private[state] class OptionDataState {
  private[this] var initialized: Boolean = false
  private[this] var timestamp: Long = 0
  private[this] var providerTimestamp: Long = Long.MinValue
  private[this] var matchesSchedule: Boolean = false
  private[this] var impliedVolatility: Double = Double.NaN
  private[this] var delta: Double = Double.NaN
  private[this] var vega: Double = Double.NaN
  private[this] var theta: Double = Double.NaN
  private[this] var gamma: Double = Double.NaN
  private[this] var theoreticalPriceScale: Int = Decimals.InvalidScale
  private[this] var theoreticalPriceValue: Long = 0
  private[this] var impliedForwardPrice: Double = Double.NaN
  private[this] var riskFreeRate: Double = Double.NaN
  private[this] var volatilityIndex: Double = Double.NaN
  private[this] var rho: Double = Double.NaN

  def update(update: ProtoOptionData): Unit = {
    // Missing values are stored as NaN
    def asDouble(value: java.lang.Double): Double =
      if (value == null) Double.NaN
      else value

    // Once set, this stays true. A message with every field absent still counts and gives Some
    // with all values NaN or invalid.
    initialized = true
    timestamp = update.getTimestamp
    val updateProviderTimestamp = update.getProviderTimestamp
    if (updateProviderTimestamp == null) providerTimestamp = Long.MinValue
    else providerTimestamp = updateProviderTimestamp

    matchesSchedule = update.getMatchesSchedule
    impliedVolatility = asDouble(update.getImpliedVolatility)
    delta = asDouble(update.getDelta)
    vega = asDouble(update.getVega)
    theta = asDouble(update.getTheta)
    gamma = asDouble(update.getGamma)
    val theoreticalPrice = update.getTheoreticalPrice
    if (theoreticalPrice == null) {
      theoreticalPriceScale = Decimals.InvalidScale
      theoreticalPriceValue = 0
    } else {
      theoreticalPriceScale = theoreticalPrice.getScale
      theoreticalPriceValue = theoreticalPrice.getValue
    }
    impliedForwardPrice = asDouble(update.getImpliedForwardPrice)
    riskFreeRate = asDouble(update.getRiskFreeRate)
    volatilityIndex = asDouble(update.getVolatilityIndex)
    rho = asDouble(update.getRho)
  }

  /**
   * isSet and optionDataOpt share this flag. optionData itself ignores it and returns default
   * values before any update.
   */
  def isSet: Boolean = initialized

  def optionDataOpt: Option[ClientOptionData] =
    if (isSet) Some(this.optionData)
    else None

  def optionData: ClientOptionData = new OptionDataImpl(
    timestamp,
    providerTimestamp,
    matchesSchedule,
    impliedVolatility,
    delta,
    vega,
    theta,
    gamma,
    theoreticalPriceScale,
    theoreticalPriceValue,
    impliedForwardPrice,
    riskFreeRate,
    volatilityIndex,
    rho
  )
}

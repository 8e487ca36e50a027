/*
 * Holds one trade's fields as given, with absent values already passed in as Options rather than
 * encoded as sentinel values.
 */
package eu.milaren.feed.client.impl.model

import eu.milaren.feed.client.Trade
import eu.milaren.feed.model.TradeSide

/**
 * Being a case class, equality and hashing compare all eight fields.
 */
private[client] case class NaiveTrade(
  override val timestamp: Long,
  override val providerTimestamp: Option[Long],
  override val matchesSchedule: Boolean,
  override val price: java.math.BigDecimal,
  override val size: java.math.BigDecimal,
  override val dailyVolume: Option[java.math.BigDecimal],
  override val side: Option[TradeSide],
  override val id: Option[String]
) extends Trade

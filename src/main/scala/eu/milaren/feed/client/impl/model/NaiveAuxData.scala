/*
 * An AuxData holding each value as a ready Option[BigDecimal] given at construction, rather than
 * deriving it from scale and value pairs on each call as AuxDataImpl does.
 */
package eu.milaren.feed.client.impl.model

import java.math.BigDecimal

import eu.milaren.feed.client.AuxData

private[client] case class NaiveAuxData(
    override val timestamp: Long,
    override val limitLow: Option[BigDecimal],
    override val limitHigh: Option[BigDecimal],
    override val openInterest: Option[BigDecimal],
    override val lastSessionClose: Option[BigDecimal],
    override val sessionOpen: Option[BigDecimal],
    override val dailyVolume: Option[BigDecimal]
) extends AuxData

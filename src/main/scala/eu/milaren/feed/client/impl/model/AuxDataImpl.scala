/*
 * Holds auxiliary market data as a timestamp plus six scale and unscaled-value pairs. Each getter
 * turns its pair into an Option[BigDecimal] through Decimals.optDecimal on every call, so the
 * object stores no BigDecimal. toString prints the timestamp as a Joda Instant and all six values
 * through the pp interpolator. The companion builds a placeholder for a given timestamp.
 */
package eu.milaren.feed.client.impl.model

import java.math.BigDecimal

import com.velnelio.commons.utils.text.PrettyPrinting._
import eu.milaren.feed.client.AuxData
import eu.milaren.feed.client.impl.handler.Decimals
import org.joda.time.Instant

private[client] class AuxDataImpl(
    override val timestamp: Long,
    limitLowScale: Int,
    limitLowValue: Long,
    limitHighScale: Int,
    limitHighValue: Long,
    openInterestScale: Int,
    openInterestValue: Long,
    lastSessionCloseScale: Int,
    lastSessionCloseValue: Long,
    sessionOpenScale: Int,
    sessionOpenValue: Long,
    dailyVolumeScale: Int,
    dailyVolumeValue: Long
) extends AuxData {
  override def limitLow: Option[BigDecimal] =
    Decimals.optDecimal(limitLowScale, limitLowValue)

  override def limitHigh: Option[BigDecimal] =
    Decimals.optDecimal(limitHighScale, limitHighValue)

  override def openInterest: Option[BigDecimal] =
    Decimals.optDecimal(openInterestScale, openInterestValue)

  override def lastSessionClose: Option[BigDecimal] =
    Decimals.optDecimal(lastSessionCloseScale, lastSessionCloseValue)

  override def sessionOpen: Option[BigDecimal] =
    Decimals.optDecimal(sessionOpenScale, sessionOpenValue)

  override def dailyVolume: Option[BigDecimal] =
    Decimals.optDecimal(dailyVolumeScale, dailyVolumeValue)

  override def toString: String =
    pp"AuxData(timestamp: ${new Instant(timestamp)}, limitLow: ${limitLow}, limitHigh: $limitHigh, openInterest: $openInterest, lastSessionClose: $lastSessionClose, sessionOpen: $sessionOpen, dailyVolume: $dailyVolume)"
}

private[client] object AuxDataImpl {
  /**
   * Every pair gets scale 0 and value 0, not the Decimals.InvalidScale that YieldState uses for
   * missing sides, so what the getters return depends on how optDecimal treats scale 0.
   */
  def empty(timestamp: Long) =
    new AuxDataImpl(timestamp, 0, 0L, 0, 0L, 0, 0L, 0, 0L, 0, 0L, 0, 0L)
}

/*
 * Implements Side over a level sequence whose head is taken as the best level, plus an optional
 * yield exposed as BigDecimal and as raw scale and unscaled long.
 */
package eu.milaren.feed.client.impl.model

import com.velnelio.commons.utils.text.PrettyPrinting.PP
import eu.milaren.feed.client.{Level, Side}
import eu.milaren.feed.client.impl.handler.Decimals
import java.math.BigDecimal

private[client] class NaiveSide(
  override val levels: Seq[Level],
  override val yieldValue: Option[BigDecimal]
) extends Side {
  override def best: Option[Level] = levels.headOption

  override def bestPrice: Option[BigDecimal] = levels.headOption.map(_.price)

  override def hasLevels: Boolean = levels.nonEmpty

  override def levelCount: Int = levels.size

  override def yieldSet: Boolean = yieldValue.nonEmpty

  /**
   * This and rawYieldValue call get, which throws NoSuchElementException when yieldValue is None,
   * so check yieldSet first.
   */
  override def rawYieldScale: Int = yieldValue.get.scale

  override def rawYieldValue: Long = Decimals.unscaledValue(yieldValue.get)

  override def toString(): String = pp"Side(levels: $levels, yield: $yieldValue)"
}

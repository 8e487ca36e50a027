/*
 * One side of a level-2 book, read from a packed long array: each level's price and size
 * scale/value pairs come from PackedDepth on demand, so no level objects are stored. Yield is kept
 * as a raw scale/value pair, and the raw accessors depend on yieldSet.
 */
package eu.milaren.feed.client.impl.model

import java.math.{BigDecimal => JBigDecimal}
import eu.milaren.feed.client.impl.handler.Decimals._
import eu.milaren.feed.client.impl.handler.PackedDepth
import eu.milaren.feed.client.{Level, Side}
import com.velnelio.commons.utils.text.PrettyPrinting._

private[client] class L2Side(
  values: Array[Long], val levelCount: Int,
  yieldScale: Int, _yieldValue: Long,
  quoteIds: Array[String]
) extends Side {
  def yieldValue: Option[JBigDecimal] = optDecimal(yieldScale, _yieldValue)

  /**
   * quoteIds may be shorter than levelCount, so an index past its end gives None, and so does a
   * null entry.
   */
  private def level(idx: Int) = new LevelImpl(
    rawPriceScale
      = PackedDepth.priceScale(values, idx),
    rawPriceValue
      = PackedDepth.priceValue(values, idx),
    rawSizeScale
      = PackedDepth.sizeScale(values, idx),
    rawSizeValue
      = PackedDepth.sizeValue(values, idx),
    quoteId
      = if (quoteIds.isDefinedAt(idx)) Option(quoteIds(idx)) else None
  )
  /**
   * Each call returns a new view whose apply decodes a new LevelImpl on every access; length comes
   * from levelCount, not from the size of values.
   */
  def levels = new IndexedSeq[Level] {
    def length = levelCount
    def apply(idx: Int): LevelImpl = level(idx)
  }
  def best: Option[Level] = {
    if (levelCount > 0) Some(level(0)) else None
  }
  /**
   * Decodes only the level-0 price, without building a LevelImpl.
   */
  def bestPrice: Option[JBigDecimal] = {
    if (levelCount > 0)
      Some(decimal(
        PackedDepth.priceScale(values, 0),
        PackedDepth.priceValue(values, 0)
      ))
    else None
  }
  def hasLevels: Boolean = levelCount > 0
  def yieldSet: Boolean = yieldScale != InvalidScale
  /**
   * Throws IllegalArgumentException when the yield scale equals InvalidScale.
   */
  def rawYieldScale: Int = {
    require(yieldSet, "Yield not set")
    yieldScale
  }
  def rawYieldValue: Long = {
    require(yieldSet, "Yield not set")
    _yieldValue
  }

  override def toString =
    pp"Side(levels: $levels, yield: $yieldValue)"
}

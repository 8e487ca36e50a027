/*
 * Models one side of a quote that holds at most one price level plus an optional yield, all kept
 * as raw scale and value pairs. Whether the level exists depends only on the price scale differing
 * from Decimals.InvalidScale, and the yield follows the same rule with its own scale. The level is
 * rebuilt on every access rather than stored.
 */
package eu.milaren.feed.client.impl.model

import com.velnelio.commons.utils.text.PrettyPrinting._
import eu.milaren.feed.client.impl.handler.Decimals
import eu.milaren.feed.client.{Level, Side}

private[client] class L1Side(
  priceScale: Int,
  priceValue: Long,
  sizeScale: Int,
  sizeValue: Long,
  yieldScale: Int,
  _yieldValue: Long,
  quoteId: Option[String],
) extends Side {

  def yieldValue = Decimals.optDecimal(yieldScale, _yieldValue)

  private def level   = new LevelImpl(priceScale, priceValue, sizeScale, sizeValue, quoteId)
  // Single-element sequence holding the top level, built on each access
  private def someLevels = new IndexedSeq[Level] {
    def length: Int = 1

    // Only index 0 is valid; apply(1) throws.
    def apply(idx: Int): LevelImpl =
      if (idx == 0)
        level
      else
        throw new IndexOutOfBoundsException(idx.toString)

    override def iterator: Iterator[Level] = Iterator.single(level)
  }
  /**
   * An invalid price scale yields an empty vector, so callers see zero levels rather than a level
   * with an unusable price.
   */
  def levels: IndexedSeq[Level]              =
    if (priceScale != Decimals.InvalidScale)
      someLevels
    else
      Vector.empty[LevelImpl]
  def best: Option[LevelImpl]                =
    if (priceScale != Decimals.InvalidScale)
      Some(level)
    else
      None
  def bestPrice                              = Decimals.optDecimal(priceScale, priceValue)
  def hasLevels                              = priceScale != Decimals.InvalidScale
  def levelCount: Int                        =
    if (hasLevels)
      1
    else
      0

  def yieldSet = yieldScale != Decimals.InvalidScale
  /**
   * Both raw accessors throw IllegalArgumentException when no yield is set, so check yieldSet
   * first.
   */
  def rawYieldScale: Int                     = {
    require(yieldSet, "Yield not set")
    yieldScale
  }
  def rawYieldValue: Long                    = {
    require(yieldSet, "Yield not set")
    _yieldValue
  }

  override def toString() = pp"Side(levels: $levels, yield: $yieldValue)"
}

private[client] object L1Side {
  /**
   * Every scale is invalid here, so levels is empty, best is None and yieldSet is false.
   */
  val empty = new L1Side(
    Decimals.InvalidScale,
    0L,
    Decimals.InvalidScale,
    0L,
    Decimals.InvalidScale,
    0L,
    None,
  )
}

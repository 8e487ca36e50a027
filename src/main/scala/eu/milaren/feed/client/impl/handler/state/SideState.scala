package eu.milaren.feed.client.impl.handler.state

import java.util

import eu.milaren.feed.client.impl.handler.{Decimals, PackedDepth}
import eu.milaren.feed.client.impl.model.{L1Side, L2Side}
import eu.milaren.feed.client.{Side => TSide}
import eu.milaren.feed.proto.DeltaUtils
import eu.milaren.feed.proto.server.SideDelta.OperationType
import eu.milaren.feed.proto.server.{Side, SideDelta}

import scala.collection.JavaConverters._

private[state] object SideState {
  /** Number of fields in [[SideState.values]] for one packed level. */
  private val ValueWidth: Int = PackedDepth.ValueWidth

  /** Creates a [[SideState]] initialized with given side. */
  def apply(maybeSide: Side): SideState = {
    val result = new SideState
    result.reset(maybeSide)
    result
  }
}

/** Mutable state of [[eu.milaren.feed.client.Side]].
  * Implementation uses packed encoding of the depth.
  *
  * Contains tools to update the side from a new snapshot or delta.
  * */
private[state] class SideState {
  import SideState._

  /** Is [[yieldScale]] and [[yieldValue]] set? */
  private[this] var yieldSet: Boolean = false

  /** Decimal scale of [[yieldValue]]. */
  private[this] var yieldScale: Int = 0

  /** Current unscaled value of the 'Yield' field for the order book. */
  private[this] var yieldValue: Long = 0

  /** Scale of last received price in any position. */
  private[this] var lastPriceScale: Int = 0

  private[this] var lastSizeScale: Int = 0

  /** Packed levels, [[ValueWidth]] longs per level, see [[PackedDepth]].
    * */
  private[this] var values: Array[Long] = new Array[Long](ValueWidth)
  private[this] var valueCount: Int = 0

  /** ID of the quote on the order book level.
    * It equals to the quote ID of the last modified quote on that level.
    */
  private[this] var quoteIds: Array[String] = new Array[String](ValueWidth)

  private def optList[A](from: util.List[A]): util.List[A] =
    Option(from).getOrElse(util.Collections.emptyList[A]())

  private def setQuoteId(level: Int, quoteId: String): Unit = {
    // Grows to at least double. For example, level 5 with length 3 gives max(6, 6) = 6.
    if (level >= quoteIds.length) {
      quoteIds = util.Arrays.copyOf(quoteIds, math.max(level + 1, quoteIds.length * 2))
    }
    quoteIds(level) = quoteId
  }

  /** Drops the previously stored value. Sets the value from the given snapshot.
    * If side is null, then depth is cleared and scales are reset to their initial values.
    * */
  def reset(side: Side): Unit = {
    // clear / initialize
    yieldSet = false
    yieldScale = 0
    yieldValue = 0
    lastPriceScale = 0
    valueCount = 0
    lastSizeScale = 0
    util.Arrays.fill(quoteIds.asInstanceOf[Array[AnyRef]], null)

    if(side != null) {
      // copy values from the side
      Option(side.getYieldScale).foreach(yieldScale => Option(side.getYieldValue).foreach { yieldValue =>
        yieldSet = true
        this.yieldScale = Decimals.checkedScale(yieldScale)
        this.yieldValue = yieldValue
      })
      lastPriceScale = Decimals.checkedScale(side.getPriceScale)
      lastSizeScale = Decimals.checkedScale(side.getSizeScale)

      // allocate enough space for all levels of the snapshot
      values = com.google.common.primitives.Longs.ensureCapacity(
        values,
        (side.getPriceValuesDeltaencCount max 1) * ValueWidth,
        4
      )

      valueCount = side.getPriceValuesDeltaencCount
      val qIds: Vector[String] = Option(side.getQuoteIds).map(_.getEntriesList.asScala).getOrElse(List.empty).toVector
      // Snapshot prices are a running sum. For example, [100, 2, 3] give 100, 102, 105.
      var priceValue: Long = 0
      Option(side.getPriceValuesDeltaencList).foreach { maybePrices =>
        maybePrices.iterator().asScala.zipWithIndex.foreach { case (price, index) =>
          priceValue += price
          PackedDepth.setPriceValue(values, index, priceValue)
          // Sizes are indexed by the price position, so the size list must be at least as long as
          // the price list.
          PackedDepth.setSizeValue(values, index, side.getSizeValues(index))
          PackedDepth.setScales(values, index, lastPriceScale, lastSizeScale)
          // Only levels that have an entry in the quote ID list get their ID written.
          if (qIds.isDefinedAt(index)) {
            setQuoteId(index, qIds(index))
          }
        }
      }
    }
    else {
      values = new Array(ValueWidth)
    }
  }

  def side: TSide = {
    // Consumers see InvalidScale when no yield is set.
    val effectiveYieldScale = if (yieldSet) yieldScale else Decimals.InvalidScale
    valueCount match {
      case 0 =>
        new L1Side(Decimals.InvalidScale, 0L, Decimals.InvalidScale, 0L, effectiveYieldScale, yieldValue, None)
      case 1 =>
        new L1Side(
          PackedDepth.priceScale(values, 0),
          PackedDepth.priceValue(values, 0),
          PackedDepth.sizeScale(values, 0),
          PackedDepth.sizeValue(values, 0),
          effectiveYieldScale,
          yieldValue,
          quoteIds.headOption.flatMap(Option(_))
        )
      case _ =>
        // Levels and quote IDs are copied, so later merges do not alter the returned side.
        new L2Side(
          util.Arrays.copyOf(values, valueCount * ValueWidth),
          valueCount,
          effectiveYieldScale,
          yieldValue,
          quoteIds.clone()
        )
    }
  }

  private def updateYield(delta: SideDelta): Unit =
    // A removal flag takes precedence over any new yield scale or value in the same delta.
    if (Option(delta.getYieldRemoved).exists(_.booleanValue()))
    {
      yieldSet = false
      yieldScale = 0
      yieldValue = 0
    } else {
      Option(delta.getNewYieldScale).foreach{ s =>
        yieldSet = true
        yieldScale = Decimals.checkedScale(s)
      }
      Option(delta.getNewYieldValue).foreach{ v =>
        yieldSet = true
        yieldValue = v
      }
    }

  private def updatedScale(current: Int, newScale: Integer): Int =
    if (newScale == null) {
      current
    } else {
      Decimals.checkedScale(newScale)
    }

  /** Merges the delta into current values structure. */
  def mergeDelta(delta: SideDelta): Unit = {
    // A missing scale keeps the previous one. Scales are applied before the operations so that
    // every price or size written below carries them.
    lastPriceScale = updatedScale(lastPriceScale, delta.getNewPriceScale)
    lastSizeScale = updatedScale(lastSizeScale, delta.getNewSizeScale)

    val qIds: Vector[String] = Option(delta.getQuoteIds).map(_.getEntriesList.asScala).getOrElse(List.empty).toVector

    val sizeValueIter = optList(delta.getSizeValuesList).iterator()
    val priceValueIter = optList(delta.getPriceValuesDeltaencList).iterator()
    val operationIter = optList(delta.getOperationsList).iterator()
    val operationLevelIter = optList(delta.getOperationLevelsList).iterator()

    // Prices in a delta are delta-encoded against the previous price in this same delta, not
    // against the stored level. The running sum restarts at zero for each delta and advances only
    // on INSERT, or on UPDATE with a price. For example, encoded values [100, 5] give 100, then
    // 105.
    var lastPriceValue: Long = 0

    while (operationIter.hasNext) {
      val operation = operationIter.next()
      // Operations and levels are read pairwise, so the levels list must be at least as long as
      // the operations list, or next() throws NoSuchElementException.
      val operationLevel = operationLevelIter.next()

      DeltaUtils.getOperationType(operation) match {
        case OperationType.REMOVE =>
          require(!DeltaUtils.isPriceUsed(operation))
          require(!DeltaUtils.isSizeUsed(operation))
          require(operationLevel >= 0 && operationLevel < valueCount)

          // Shifts the following levels and their quote IDs one slot left over the removed level.
          // Removing the last level needs no copy.
          if (operationLevel < valueCount - 1) {
            System.arraycopy(values, (operationLevel + 1) * ValueWidth,
              values, operationLevel * ValueWidth,
              (valueCount - operationLevel - 1) * ValueWidth)
          }
          if (operationLevel < quoteIds.length) {
            System.arraycopy(quoteIds, operationLevel + 1, quoteIds, operationLevel, quoteIds.length - operationLevel - 1)
            quoteIds(quoteIds.length - 1) = null
          }
          valueCount -= 1
        case OperationType.INSERT =>
          require(DeltaUtils.isPriceUsed(operation))
          require(DeltaUtils.isSizeUsed(operation))
          require(operationLevel >= 0 && operationLevel <= valueCount)

          // The padding of two levels spares a reallocation on the next inserts.
          values = com.google.common.primitives.Longs.ensureCapacity(
            values, (valueCount + 1) * ValueWidth, ValueWidth*2
          )

          // Shifts the levels and their quote IDs from operationLevel onward one slot right to free
          // the slot being inserted into. Appending at valueCount needs no copy.
          if (operationLevel < valueCount) {
            System.arraycopy(values, operationLevel * ValueWidth,
              values, (operationLevel + 1) * ValueWidth,
              (valueCount - operationLevel) * ValueWidth)
            setQuoteId(valueCount, null)
            System.arraycopy(quoteIds, operationLevel, quoteIds, operationLevel + 1, valueCount - operationLevel)
          }

          // Price and size lists are consumed in operation order. Only operations that use a field
          // take a value from its list.
          lastPriceValue = priceValueIter.next + lastPriceValue

          PackedDepth.setPriceValue(values, operationLevel, lastPriceValue)
          PackedDepth.setSizeValue(values, operationLevel, sizeValueIter.next())
          PackedDepth.setScales(values, operationLevel, lastPriceScale, lastSizeScale)
          valueCount += 1

          // The new level has only the quote ID that the delta gives it.
          setQuoteId(operationLevel, qIds.lift(operationLevel).orNull)
        case OperationType.UPDATE =>
          require(operationLevel >= 0 && operationLevel < valueCount)
          // Fields the operation leaves untouched keep the level's own stored scale rather than
          // the latest one.
          var effectivePriceScale = PackedDepth.priceScale(values, operationLevel)
          var effectiveSizeScale = PackedDepth.sizeScale(values, operationLevel)
          if (DeltaUtils.isPriceUsed(operation)) {
            lastPriceValue = priceValueIter.next + lastPriceValue
            PackedDepth.setPriceValue(values, operationLevel, lastPriceValue)
            effectivePriceScale = lastPriceScale
          }
          if (DeltaUtils.isSizeUsed(operation)) {
            PackedDepth.setSizeValue(values, operationLevel, sizeValueIter.next())
            effectiveSizeScale = lastSizeScale
          }
          PackedDepth.setScales(values, operationLevel, effectivePriceScale, effectiveSizeScale)

          if (qIds.isDefinedAt(operationLevel)) {
            setQuoteId(operationLevel, qIds(operationLevel))
          }
      }
    }
  }

  /** Merges an incremental update into current values structure. */
  def applyDelta(delta: SideDelta): Unit = {
    updateYield(delta)
    mergeDelta(delta)
  }

  /** Updates the state with given `full` or `delta`. Only one of arguments should be specified.
    * If `full` is specified then it overwrites current value.
    * If `delta` is specified then it is merged into the current value. */
  def applyUpdate(full: Side, delta: SideDelta): Unit =
    // A full snapshot wins over a delta. When both are null the state is left unchanged.
    if (full != null) {
      reset(full)
    } else if (delta != null) {
      applyDelta(delta)
    }
}

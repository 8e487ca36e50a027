package eu.milaren.feed.client.impl.handler.state

import eu.milaren.feed.client.{Side => ClientSide}
import eu.milaren.feed.proto.DeltaUtils
import eu.milaren.feed.proto.server.SideDelta.OperationType
import eu.milaren.feed.proto.server.SideDelta.OperationType._
import eu.milaren.feed.proto.server.{Quote, QuoteDelta, QuoteIds, Side, SideDelta}
import org.junit.Assert._
import org.junit.Test

class OrderBookTest {
  private def snapshot(priceScale: Int, sizeScale: Int, levels: (Long, Long)*)(ids: String*): Side = {
    val side = new Side().setPriceScale(priceScale).setSizeScale(sizeScale)
    levels.foreach { case (price, size) => side.addPriceValuesDeltaenc(price).addSizeValues(size) }
    if (ids.nonEmpty) side.setQuoteIds(ids.foldLeft(new QuoteIds)(_ addEntries _))
    side
  }

  private case class Op(kind: OperationType, level: Int, price: Option[Long] = None, size: Option[Long] = None)
  private def ins(level: Int, price: Long, size: Long) = Op(INSERT, level, Some(price), Some(size))

  private def delta(ops: Op*): SideDelta = {
    val delta = new SideDelta
    ops.foreach { op =>
      delta.addOperations(DeltaUtils.encodeOperation(op.kind, op.price.isDefined, op.size.isDefined))
      delta.addOperationLevels(op.level)
      op.price.foreach(delta.addPriceValuesDeltaenc(_))
      op.size.foreach(delta.addSizeValues(_))
    }
    delta
  }

  /** "price x size #quoteId" per level, then the yield or "-". */
  private def show(side: ClientSide): String =
    (side.levels.map(l => s"${l.price}x${l.size}" + l.quoteId.fold("")("#" + _)) :+ side.yieldValue.fold("-")("y" + _)).mkString(" ")

  @Test def snapshotsAndYields(): Unit = {
    assertEquals("-", show(SideState(null).side))
    // Snapshot prices are a running sum; quote ids only for the levels listed.
    val state = SideState(snapshot(2, 0, 10000L -> 1L, -50L -> 2L, -50L -> 3L)("a", "b").setYieldScale(1).setYieldValue(25L))
    assertEquals("100.00x1#a 99.50x2#b 99.00x3 y2.5", show(state.side))
    state.reset(snapshot(1, 2, 995L -> 150L)("c"))
    assertEquals("99.5x1.50#c -", show(state.side))
    assertEquals(1, state.side.levelCount)
    // A yield needs both its scale and its value.
    state.reset(snapshot(0, 0)().setYieldScale(2))
    assertFalse(state.side.yieldSet)

    state.applyDelta(new SideDelta().setNewYieldScale(2).setNewYieldValue(310L))
    assertEquals("y3.10", show(state.side))
    state.applyDelta(new SideDelta().setNewYieldValue(-5L))
    assertEquals("y-0.05", show(state.side))
    // Removal wins over a new value in the same delta.
    state.applyDelta(new SideDelta().setYieldRemoved(true).setNewYieldScale(1).setNewYieldValue(7L))
    assertEquals("-", show(state.side))
  }

  @Test def deltaOperationsAndScales(): Unit = {
    val state = SideState(snapshot(2, 0, 10000L -> 1L, -50L -> 2L, -50L -> 3L)())
    val before = state.side
    // Delta prices run against the previous price of the same delta: 100.50, then 99.75, then 99.50.
    state.applyDelta(delta(
      ins(0, 10050, 4),
      Op(UPDATE, 2, price = Some(-75)),
      Op(REMOVE, 3),
      Op(UPDATE, 1, size = Some(7)),
      ins(3, -25, 5)))
    assertEquals("100.50x4 100.00x7 99.75x2 99.50x5 -", show(state.side))
    assertEquals("100.00x1 99.50x2 99.00x3 -", show(before))

    // New scales apply to the fields written from here on; untouched fields keep their own scale.
    state.applyDelta(delta(ins(0, 100125, 15), Op(UPDATE, 2, size = Some(25))).setNewPriceScale(3).setNewSizeScale(1))
    assertEquals("100.125x1.5 100.50x4 100.00x2.5 99.75x2 99.50x5 -", show(state.side))
    state.applyDelta(delta(Op(REMOVE, 4), Op(REMOVE, 3), Op(REMOVE, 2), Op(REMOVE, 1), ins(1, 99000, 5)))
    assertEquals("100.125x1.5 99.000x0.5 -", show(state.side))
    state.applyDelta(delta(Op(REMOVE, 0)))
    assertEquals(1, state.side.levelCount)
    state.applyDelta(delta(Op(REMOVE, 0)))
    assertEquals("-", show(state.side))

    for (bad <- Seq(delta(Op(REMOVE, 0)), delta(ins(1, 1, 1)), delta(Op(UPDATE, 0, size = Some(1))), new SideDelta().setNewPriceScale(Int.MinValue)))
      try { state.applyDelta(bad); fail(s"accepted $bad") } catch { case _: IllegalArgumentException => }
  }

  @Test def quoteIdsFollowTheirLevels(): Unit = {
    val state = SideState(snapshot(1, 0, 100L -> 1L, -10L -> 2L, -10L -> 3L)("a", "b", "c"))
    val before = state.side
    state.applyDelta(delta(Op(REMOVE, 0)))
    assertEquals("9.0x2#b 8.0x3#c -", show(state.side))
    // The inserted level has no id of its own; the ones after it keep theirs.
    state.applyDelta(delta(ins(1, 85, 5)))
    assertEquals("9.0x2#b 8.5x5 8.0x3#c -", show(state.side))
    assertEquals("10.0x1#a 9.0x2#b 8.0x3#c -", show(before))
    // A snapshot replaces the ids too.
    state.reset(snapshot(1, 0, 100L -> 1L, -10L -> 2L, -10L -> 3L)("z"))
    assertEquals("10.0x1#z 9.0x2 8.0x3 -", show(state.side))
  }

  @Test def quoteTimestampsAndSides(): Unit = {
    val state = new QuoteState
    assertEquals(None, state.quoteOpt)
    try { state.applyDelta(new QuoteDelta().setTimestampDelta(1L)); fail() } catch { case _: IllegalStateException => }

    val first = state.applySnapshot(new Quote().setTimestamp(1000L).setProviderTimestamp(900L).setMatchesSchedule(true)
      .setBids(snapshot(1, 0, 1000L -> 1L)()))
    assertEquals((1000L, Some(900L), true, "100.0x1 -", "-"), (first.timestamp, first.providerTimestamp, first.matchesSchedule, show(first.bid), show(first.ask)))

    // Offsets add to the stored timestamps; a full side replaces, a delta merges.
    val second = state.applyDelta(new QuoteDelta().setTimestampDelta(5L).setProviderTimestampDelta(10L)
      .setBidDelta(delta(ins(1, 990, 2))).setAskFull(snapshot(1, 0, 1010L -> 3L)()))
    assertEquals((1005L, Some(910L), true, "100.0x1 99.0x2 -", "101.0x3 -"), (second.timestamp, second.providerTimestamp, second.matchesSchedule, show(second.bid), show(second.ask)))

    // No provider offset: unset, though the base stays for the next offset. A full side wins over a delta.
    val third = state.applyDelta(new QuoteDelta().setTimestampDelta(1L).setMatchesSchedule(false)
      .setBidFull(snapshot(1, 0, 980L -> 4L)()).setBidDelta(delta(Op(REMOVE, 0))))
    assertEquals((1006L, None, false, "98.0x4 -", "101.0x3 -"), (third.timestamp, third.providerTimestamp, third.matchesSchedule, show(third.bid), show(third.ask)))
    val fourth = state.applyDelta(new QuoteDelta().setTimestampDelta(0L).setProviderTimestampDelta(5L))
    assertEquals((1006L, Some(915L), false), (fourth.timestamp, fourth.providerTimestamp, fourth.matchesSchedule))
    assertEquals(Some(fourth.toString), state.quoteOpt.map(_.toString))
    // A snapshot without a provider timestamp leaves it unset.
    assertEquals(None, state.applySnapshot(new Quote().setTimestamp(2000L).setMatchesSchedule(true)).providerTimestamp)
  }
}

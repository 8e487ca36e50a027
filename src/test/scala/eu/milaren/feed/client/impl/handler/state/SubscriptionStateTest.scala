/*
 * Drives a SubscriptionState from Subscribing through its start with a success message in which
 * all but the aux data is off schedule, and captures what a recording listener receives. With
 * filtering by schedule, the first snapshot carries only the status and the aux data; without
 * filtering, all optional parts are present. A listener added later gets one snapshot of the
 * current state, including a trade handled after the start, and the first listener is not notified
 * again.
 */
package eu.milaren.feed.client.impl.handler.state

import eu.milaren.feed.client._
import eu.milaren.feed.client.impl.{SubscriptionIdentifier, SubscriptionImpl}
import eu.milaren.feed.proto.Decimal
import eu.milaren.feed.proto.server.{AuxData => ProtoAuxData, BondData => ProtoBondData, FeedStatus => ProtoFeedStatus, OptionData => ProtoOptionData, Quote => ProtoQuote, SubscriptionSuccess, Trade => ProtoTrade}
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

class SubscriptionStateTest {

  private class Recorder extends FeedClient.Listener {
    val snapshots = mutable.Buffer.empty[(FeedStatus, Option[Quote], Option[Trade], AuxData, Option[OptionData], Option[BondData])]

    override def snapshotReceived(feedStatus: FeedStatus, quote: Option[Quote], lastTrade: Option[Trade], auxData: AuxData,
                                  optionData: Option[OptionData], bondData: Option[BondData]): Unit =
      snapshots += ((feedStatus, quote, lastTrade, auxData, optionData, bondData))
  }

  private def identifier(filterBySchedule: Boolean) = SubscriptionIdentifier("X", QuoteLevel.BestPrice, trades = true,
    auxData = true, OptionDataLevel.All, forceSubscription = false, filterBySchedule, oneshot = false, bondData = true)

  /** Everything but the aux data is off schedule. */
  private val offSchedule = new SubscriptionSuccess(1)
    .setFeedStatus(new ProtoFeedStatus(1, false, false))
    .setQuote(new ProtoQuote(1, 1000L, false))
    .setLastTrade(new ProtoTrade(1, 1000L, 125L, 1, 3L, 0, false))
    .setAuxData(new ProtoAuxData(1, 1000L).setOpenInterest(new Decimal(7L, 0)))
    .setOptionData(new ProtoOptionData(1, 1000L, false))
    .setBondData(new ProtoBondData(1, 1000L, false))

  /**
   * Subscribing moves to its subscribed state on the success message. handleStart on that state
   * then gives the lone subscription's listener the first snapshot that both tests count on.
   */
  private def start(filterBySchedule: Boolean, listener: Recorder) = {
    val subscription = new SubscriptionImpl(identifier(filterBySchedule), listener)
    val state = new SubscriptionState.Subscribing(identifier(filterBySchedule), 1, mutable.LinkedHashSet(subscription))
      .subscribed(offSchedule)
    state.handleStart(offSchedule)
    state
  }

  @Test def snapshotLeavesOutOffScheduleDataOnlyWhenFilteringBySchedule(): Unit = {
    val filtered = new Recorder
    start(filterBySchedule = true, filtered)
    val (status, quote, trade, aux, option, bond) = filtered.snapshots.loneElement
    assertEquals(FeedStatus.Inactive("Feed failed", scheduleActive = false), status)
    assertEquals((None, None, None, None), (quote, trade, option, bond))
    assertEquals(Some(java.math.BigDecimal.valueOf(7)), aux.openInterest)

    val unfiltered = new Recorder
    start(filterBySchedule = false, unfiltered)
    val (_, quote2, trade2, _, option2, bond2) = unfiltered.snapshots.loneElement
    assertTrue(Seq(quote2, trade2, option2, bond2).forall(_.isDefined))
  }

  @Test def anotherListenerGetsTheCurrentSnapshotOnce(): Unit = {
    val first = new Recorder
    val state = start(filterBySchedule = false, first)
    state.handleTrade(new ProtoTrade(1, 2000L, 130L, 1, 1L, 0, true))
    val second = new Recorder
    val subscription = new SubscriptionImpl(identifier(filterBySchedule = false), second)
    assertTrue(state.addSubscription(subscription))
    // Adding the same subscription again returns false and, as loneElement checks below, sends
    // that listener no second snapshot.
    assertFalse(state.addSubscription(subscription))
    assertEquals(1, first.snapshots.size)
    // The price shown is that of the trade passed to handleTrade, not the trade in the start
    // message.
    assertEquals(Some(BigDecimal("13.0")), second.snapshots.loneElement._3.map(t => BigDecimal(t.price)))
  }

  private implicit class Lone[A](items: Seq[A]) {
    def loneElement: A = {
      // Fails with the whole sequence in the message unless it holds exactly one element.
      assertEquals(items.toString, 1, items.size)
      items.head
    }
  }
}

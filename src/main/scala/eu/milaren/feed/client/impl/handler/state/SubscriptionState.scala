/*
 * Models one server subscription as a small state machine with three states: Subscribing becomes
 * Subscribed on success or Failed on error, and Subscribed can also become Failed. Each state
 * carries the identifier, the numeric subscription id and the set of subscribers. Every transition
 * hands the same mutable set to the new state, so subscribers added earlier stay attached.
 * Subscribed keeps the latest quote, trade, aux, option and bond data and sends each update to
 * every subscriber's listener.
 */
package eu.milaren.feed.client.impl.handler.state

import eu.milaren.feed.client.impl.{SubscriptionIdentifier, SubscriptionImpl, Util}
import eu.milaren.feed.client.{FeedClient, FeedStatus}
import eu.milaren.feed.proto.server.{FeedStatus => ProtoFeedStatus}
import io.netty.util.concurrent.ScheduledFuture

import scala.collection.mutable

private [handler] object SubscriptionState {
  // An inactive status with a null message gets the text "Feed failed". The schedule flag is
  // copied in both branches.
  private def mapFeedStatus(protoStatus: ProtoFeedStatus): FeedStatus = {
    if (protoStatus.getActive) {
      FeedStatus.Active(protoStatus.getScheduleActive)
    } else {
      FeedStatus.Inactive(
        Option(protoStatus.getMessage).getOrElse("Feed failed"),
        protoStatus.getScheduleActive
      )
    }
  }
  
  class Failed(
    override val identifier: SubscriptionIdentifier,
    override val subscriptionId: Int,
    val resubscribeTimer: ScheduledFuture[_],
    override val subscriptions: mutable.Set[SubscriptionImpl]
  ) extends SubscriptionState(subscriptions) {
    /**
     * Sends a SubscriptionFailed status carrying the given reason to each listener in the set.
     */
    def reportFailure(reason: String): Unit = {
      val feedStatus = FeedStatus.SubscriptionFailed(reason)
      notifySubscriptions(_.statusChanged(feedStatus))
    }
    /**
     * A Failed state has no further failure transition, so calling this throws
     * UnsupportedOperationException.
     */
    override def failed(resubscribeTimer: ScheduledFuture[_]): Failed = throw new UnsupportedOperationException
  }
  
  class Subscribing(
    override val identifier: SubscriptionIdentifier,
    override val subscriptionId: Int,
    subscriptions: mutable.Set[SubscriptionImpl]
  ) extends SubscriptionState(subscriptions) {
    /**
     * The resubscribe timer is kept on the Failed state, and the subscription set is passed on as
     * the same instance.
     */
    def failed(resubscribeTimer: ScheduledFuture[_]) =
      new Failed(identifier, subscriptionId, resubscribeTimer, subscriptions)

    def subscribed(success: eu.milaren.feed.proto.server.SubscriptionSuccess) = {
      // Only the feed status is taken from the success message here; its quote, trade and other
      // data are loaded by handleStart.
      new Subscribed(identifier, subscriptionId, subscriptions, mapFeedStatus(success.getFeedStatus))
    }
  }
  
  class Subscribed(
    override val identifier: SubscriptionIdentifier,
    override val subscriptionId: Int,
    subscriptions: mutable.Set[SubscriptionImpl],
    private var feedStatus: FeedStatus
  ) extends SubscriptionState(subscriptions) {
    import eu.milaren.feed.proto.server.{OptionData, AuxData, BondData, SubscriptionSuccess, QuoteDelta, Quote, Trade}
    
    /**
     * These hold the most recent value of each data kind, and handleStart and addSubscription read
     * them to build snapshots.
     */
    private[this] val quoteState = new QuoteState
    private[this] val lastTrade = new TradeState
    private[this] val lastAuxData = new AuxDataState
    private[this] val lastOptionData = new OptionDataState
    private[this] val lastBondData = new BondDataState

    /** Matches schedule or we do not filter by schedule */
    @inline
    private def recheckMatchesSchedule(matchesSchedule: Boolean): Boolean = {
      // Example: with filterBySchedule false every value passes; with it true, only values whose
      // matchesSchedule is true pass.
      matchesSchedule || !identifier.filterBySchedule
    }

    def handleStart(success: SubscriptionSuccess): Unit = {
      // The quote is stored even when it is outside the schedule; the schedule filter is applied
      // only when the snapshot is built below.
      Option(success.getQuote).foreach(quoteState.applySnapshot)
      // When filtering is on, trade, option and bond data outside the schedule are dropped before
      // storing, while aux data is always stored.
      Option(success.getLastTrade)
        .withFilter(v => recheckMatchesSchedule(v.getMatchesSchedule))
        .foreach(lastTrade.update)
      Option(success.getAuxData).foreach(lastAuxData.update)
      Option(success.getOptionData)
        .withFilter(v => recheckMatchesSchedule(v.getMatchesSchedule))
        .foreach(lastOptionData.update)
      Option(success.getBondData)
        .withFilter(v => recheckMatchesSchedule(v.getMatchesSchedule))
        .foreach(lastBondData.update)

      val filteredQuote = quoteState.quoteOpt.filter(x => recheckMatchesSchedule(x.matchesSchedule))

      notifySubscriptions {
        _.snapshotReceived(
          feedStatus,
          filteredQuote,
          lastTrade.tradeOpt,
          lastAuxData.auxData,
          lastOptionData.optionDataOpt,
          lastBondData.bondDataOpt
        )
      }
    }

    def handleTrade(protoTrade: Trade): Unit = {
      lastTrade.update(protoTrade)
      // A trade also refreshes the daily volume kept in the aux data, but only trade listeners are
      // notified here.
      lastAuxData.updateDailyVolume(protoTrade)
      notifySubscriptions(_.tradeReceived(lastTrade.trade))
    }

    def handleAuxData(protoAuxData: AuxData): Unit = {
      lastAuxData.update(protoAuxData)
      notifySubscriptions(_.auxDataReceived(lastAuxData.auxData))
    }
    
    def handleQuote(quote: Quote): Unit = {
      val newQuote = quoteState.applySnapshot(quote)
      notifySubscriptions(_.quoteReceived(newQuote))
    }

    def handleQuoteDelta(delta: QuoteDelta): Unit = {
      // The delta is merged into the stored quote and listeners get the merged result; no schedule
      // filter is applied on this path or in handleQuote.
      val newQuote = quoteState.applyDelta(delta)
      notifySubscriptions(_.quoteReceived(newQuote))
    }

    def handleOptionData(data: OptionData): Unit = {
      lastOptionData.update(data)
      notifySubscriptions(_.optionDataReceived(lastOptionData.optionData))
    }

    def handleBondData(data: BondData): Unit = {
      lastBondData.update(data)
      notifySubscriptions(_.bondDataReceived(lastBondData.bondData))
    }
    
    def handleStatusChange(protoStatus: ProtoFeedStatus): Unit = {
      // The status is stored so that snapshots sent to later subscribers carry the current status.
      feedStatus = mapFeedStatus(protoStatus)
      notifySubscriptions(_.statusChanged(feedStatus))
    }

    /** Added a new subscription with this identifier */
    override def addSubscription(subscription: SubscriptionImpl): Boolean = {
      val added = super.addSubscription(subscription)
      // Only a newly added subscription gets the catch-up snapshot; adding one already in the set
      // returns false and sends nothing.
      if (added) {
        Util.safely {
          val filteredQuote = quoteState.quoteOpt.filter(x => recheckMatchesSchedule(x.matchesSchedule))
          subscription.listener.snapshotReceived(
            feedStatus,
            filteredQuote,
            lastTrade.tradeOpt,
            lastAuxData.auxData,
            lastOptionData.optionDataOpt,
            lastBondData.bondDataOpt
          )
        }
      }
      added
    }

    override def failed(resubscribeTimer: ScheduledFuture[_]) = {
      new Failed(
        identifier, subscriptionId, resubscribeTimer, subscriptions
      )
    }
  }
}

sealed private[handler] abstract class SubscriptionState(protected val subscriptions: mutable.Set[SubscriptionImpl]) {
  def identifier: SubscriptionIdentifier
  def subscriptionId: Int
  /**
   * True when no subscribers remain in the set shared across states.
   */
  def isEmpty: Boolean = subscriptions.isEmpty
  def addSubscription(subscription: SubscriptionImpl): Boolean = {
    subscriptions.add(subscription)
  }
  def removeSubscription(subscription: SubscriptionImpl): Boolean = {
    subscriptions.remove(subscription)
  }
  def failed(resubscribeTimer: ScheduledFuture[_]): SubscriptionState.Failed
  protected def notifySubscriptions(fn: FeedClient.Listener => Unit): Unit = {
    // Each listener is called inside its own Util.safely wrapper, one subscriber at a time in the
    // set's iteration order.
    subscriptions.foreach(subscription => Util.safely(fn(subscription.listener)))
  }
}

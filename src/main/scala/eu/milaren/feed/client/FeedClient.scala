/*
 * Public entry to the feed client: subscribe registers a listener for one instrument on a feed url
 * and returns a handle whose cancel ends it. FeedClient.apply builds the Netty-based
 * implementation, which reports connection events to the ConnectionListener it is given. Listener
 * callbacks receive the subscription's data as it arrives.
 */
package eu.milaren.feed.client

import eu.milaren.bootstrap.Environment

trait FeedClient {
  /**
   * Two calls with the same instrument and options share one server-side subscription on the
   * connection, each keeping its own listener.
   */
  def subscribe(url: String,
                instrument: String,
                quoteLevel: QuoteLevel,
                trades: Boolean,
                auxData: Boolean,
                optionDataLevel: OptionDataLevel,
                listener: FeedClient.Listener,
                forceSubscribe: Boolean = false,
                filterBySchedule: Boolean = true,
                oneshot: Boolean = false,
                bondData: Boolean = false): FeedClient.Subscription

  /**
   * Takes effect only for a url that already has a connection; for any other url nothing is sent.
   */
  def toggleForcedThrottling(url: String, enabled: Boolean): Unit
}

object FeedClient {
  def apply(environment: Environment, connectionListener: ConnectionListener): FeedClient =
    new impl.FeedClientImpl(environment, connectionListener)

  trait Subscription {
    def cancel(): Unit
  }

  /**
   * Every callback does nothing unless overridden; the snapshot is handed on to the others.
   */
  trait Listener {
    def subscriptionInitialized(subscription: Subscription): Unit = {}

    def statusChanged(feedStatus: FeedStatus): Unit = {}

    /** Hands the snapshot on to the other callbacks, all but lastTrade. */
    def snapshotReceived(feedStatus: FeedStatus,
                         quote: Option[Quote],
                         lastTrade: Option[Trade],
                         auxData: AuxData,
                         optionData: Option[OptionData],
                         bondData: Option[BondData]): Unit = {
      // Status is delivered first, then quote, aux data, option data and bond data in that order;
      // an absent option makes no call.
      statusChanged(feedStatus)
      quote.foreach(quoteReceived)
      auxDataReceived(auxData)
      optionData.foreach(optionDataReceived)
      bondData.foreach(bondDataReceived)
    }

    def quoteReceived(quote: Quote): Unit = {}

    def tradeReceived(trade: Trade): Unit = {}

    def auxDataReceived(auxData: AuxData): Unit = {}

    def optionDataReceived(data: OptionData): Unit = {}

    def bondDataReceived(data: BondData): Unit = {}

    def subscriptionCancelled(): Unit = {}
  }
}

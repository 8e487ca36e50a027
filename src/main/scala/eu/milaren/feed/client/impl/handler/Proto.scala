/*
 * Builds the ClientMessage values the handler sends: subscribe and unsubscribe requests keyed by
 * an integer id, and two channel-option messages. A subscribe request copies each field of a
 * SubscriptionIdentifier onto a Subscribe and turns the client's quote and option-data levels into
 * wire enums through two private matches. Each method wraps one payload in a new ClientMessage and
 * keeps no state between calls.
 */
package eu.milaren.feed.client.impl.handler

import eu.milaren.feed.client.impl.SubscriptionIdentifier
import eu.milaren.feed.client.{OptionDataLevel, QuoteLevel}
import eu.milaren.feed.proto.client.{ChannelOptions, ClientMessage, Subscribe, Unsubscribe}

private[handler] object Proto {

  /**
   * The same subscriptionId is what subscriptionCancelRequest takes to cancel this subscription.
   */
  def subscriptionRequest(subscriptionId: Int, identifier: SubscriptionIdentifier): ClientMessage = {
    val subscribe = new Subscribe()
      .setInstrumentId(identifier.instrument)
      .setQuoteLevel(convertQuoteLevel(identifier.quoteLevel))
      .setSendTrades(identifier.trades)
      .setSendAuxData(identifier.auxData)
      .setOptionDataLevel(convertOptionDataLevel(identifier.optionDataLevel))
      .setSendBondData(identifier.bondData)
      .setSubscriptionId(subscriptionId)
      .setForceSubscribe(identifier.forceSubscription)
      .setSnapshotOnly(identifier.oneshot)
      .setFilterBySchedule(identifier.filterBySchedule)
      .setPersistentSubscription(true)

    new ClientMessage().setSubscribe(subscribe)
  }

  def subscriptionCancelRequest(subscriptionId: Int): ClientMessage = {
    val unsubscribe = new Unsubscribe()
      .setSubscriptionId(subscriptionId)
    new ClientMessage().setUnsubscribe(unsubscribe)
  }

  /**
   * Only forceThrottle is set here; the other channel options stay unset in this message.
   */
  def toggleForcedThrottling(throttlingEnabled: Boolean): ClientMessage = {
    val options = new ChannelOptions()
      .setForceThrottle(throttlingEnabled)
    new ClientMessage().setChannelOptions(options)
  }

  def initialOptions(tcpNoDelay: Boolean): ClientMessage = {
    val options = new ChannelOptions()
      .setTcpNodelay(tcpNoDelay)
      .setThrottlingUpdates(true)
    new ClientMessage().setChannelOptions(options)
  }

  /**
   * A level with no case here throws MatchError at request time.
   */
  private def convertQuoteLevel(level: QuoteLevel): Subscribe.QuoteLevel = level match {
    case QuoteLevel.BestPrice => Subscribe.QuoteLevel.QL_BEST_PRICE
    case QuoteLevel.BestPriceSize => Subscribe.QuoteLevel.QL_BEST_PRICE_SIZE
    case QuoteLevel.MarketDepth => Subscribe.QuoteLevel.QL_MARKET_DEPTH
    // Disabled is sent as the explicit QL_NONE value rather than leaving the quote level unset.
    case QuoteLevel.Disabled => Subscribe.QuoteLevel.QL_NONE
  }

  /**
   * As with quote levels, a level without a case here throws MatchError when the request is built.
   */
  private def convertOptionDataLevel(level: OptionDataLevel): Subscribe.OptionDataLevel = level match {
    case OptionDataLevel.All => Subscribe.OptionDataLevel.ODL_ALL
    case OptionDataLevel.OptionSpecific => Subscribe.OptionDataLevel.ODL_OPTION_SPECIFIC
    case OptionDataLevel.Disabled => Subscribe.OptionDataLevel.ODL_NONE
  }
}

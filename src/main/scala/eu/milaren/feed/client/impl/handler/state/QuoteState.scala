/*
 * Rebuilds an order book quote from one full snapshot followed by incremental deltas, and returns
 * the resulting client Quote after each step. Timestamps in deltas are offsets added to the
 * running values, and the bid and ask levels are handled by two SideState instances. applySnapshot
 * must come first, and applyDelta throws until it has.
 */
package eu.milaren.feed.client.impl.handler.state

import eu.milaren.feed.client.{Quote => ClientQuote}
import eu.milaren.feed.client.impl.model.QuoteImpl
import eu.milaren.feed.proto.server.{Quote => ProtoQuote, QuoteDelta => ProtoQuoteDelta}

private[state] class QuoteState {
  // A negative timestamp means no snapshot has been applied yet
  private[this] var timestamp: Long = Long.MinValue
  private[this] var providerTimestampSet: Boolean = false
  private[this] var lastProviderTimestamp: Long = 0
  private[this] var matchesSchedule: Boolean = false
  private[this] val bids = SideState(null)
  private[this] val asks = SideState(null)

  /**
   * Stores the snapshot's provider timestamp as the base that later deltas add to; a snapshot
   * without one marks it unset.
   */
  private def initProviderTimestamp(quote: ProtoQuote): Unit =
    quote.getProviderTimestamp match {
      case null =>
        providerTimestampSet = false
      case providerTimestamp: java.lang.Long =>
        providerTimestampSet = true
        lastProviderTimestamp = providerTimestamp
    }

  /**
   * True once applySnapshot has stored a timestamp of zero or more.
   */
  def isInitialized: Boolean = timestamp >= 0

  def quoteOpt: Option[ClientQuote] =
    if (isInitialized) Some(quote)
    else None

  def quote: ClientQuote = new QuoteImpl(
    timestamp,
    if (providerTimestampSet) lastProviderTimestamp
    else Long.MinValue,
    matchesSchedule,
    bids.side,
    asks.side
  )

  def applySnapshot(snapshot: ProtoQuote): ClientQuote = {
    timestamp = snapshot.getTimestamp
    initProviderTimestamp(snapshot)
    matchesSchedule = snapshot.getMatchesSchedule
    bids.reset(snapshot.getBids)
    asks.reset(snapshot.getAsks)
    quote
  }

  def applyDelta(delta: ProtoQuoteDelta): ClientQuote = {
    if (!isInitialized) throw new IllegalStateException("Received quote delta before initial snapshot")
    // Deltas carry offsets: a snapshot at 1000 followed by deltas of 5 and 3 gives 1005, then
    // 1008.
    timestamp += delta.getTimestampDelta

    // An absent provider offset only marks the value unset. lastProviderTimestamp keeps its old
    // number, and a later offset adds to that.
    Option(delta.getProviderTimestampDelta) match {
      case None =>
        providerTimestampSet = false
      case Some(delta) =>
        providerTimestampSet = true
        lastProviderTimestamp += delta
    }
    // Here an absent value means unchanged, unlike the provider timestamp above.
    Option(delta.getMatchesSchedule).foreach(matchesSchedule = _)

    bids.applyUpdate(delta.getBidFull, delta.getBidDelta)
    asks.applyUpdate(delta.getAskFull, delta.getAskDelta)
    quote
  }
}

/*
 * Keeps the latest bid and ask yield from a Yield message as scale and unscaled-value pairs,
 * overwritten by each update call. A null message resets both sides to Decimals.InvalidScale with
 * value 0. yields copies the current four fields into a new YieldImpl, so it reflects the most
 * recent update.
 */
package eu.milaren.feed.client.impl.handler.state

import eu.milaren.feed.client.impl.handler.Decimals
import eu.milaren.feed.client.impl.model.YieldImpl
import eu.milaren.feed.proto.server.{Yield =>YieldMsg}

// Mutable
class YieldState {
    private[this] var bidScale = Decimals.InvalidScale
    private[this] var bidValue = 0L
    private[this] var askScale = Decimals.InvalidScale
    private[this] var askValue = 0L

    def update(yields: YieldMsg): Unit =
        yields match {
            case null =>
                bidScale = Decimals.InvalidScale
                bidValue = 0L

                askScale = Decimals.InvalidScale
                askValue = 0L

            case notNull =>
                updateNonNull(notNull)
        }

    /**
     * Each side is handled on its own, so a message carrying only an ask clears any stored bid.
     */
    private def updateNonNull(yields: YieldMsg): Unit = {
        val bid = yields.getBid
        if (bid == null) {
            bidScale = Decimals.InvalidScale
            bidValue = 0L
        } else {
            bidScale = bid.getScale
            bidValue = bid.getValue
        }

        val ask = yields.getAsk
        if (ask == null) {
            askScale = Decimals.InvalidScale
            askValue = 0L
        } else {
            askScale = ask.getScale
            askValue = ask.getValue
        }
    }

    def yields: eu.milaren.feed.client.Yield = new YieldImpl(bidScale, bidValue, askScale, askValue)
}

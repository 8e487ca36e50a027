/*
 * Singleton buy side of TradeSide, usable directly in pattern matches.
 */
package eu.milaren.feed.model

case object TradeBuy extends TradeSide

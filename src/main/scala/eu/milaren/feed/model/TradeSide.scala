/*
 * Declares TradeSide, an empty marker trait with no members of its own.
 */
package eu.milaren.feed.model

trait TradeSide

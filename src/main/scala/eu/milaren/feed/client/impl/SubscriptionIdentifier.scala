/*
 * Identifies one feed subscription by its instrument together with every data option requested for
 * it.
 */
package eu.milaren.feed.client.impl

import eu.milaren.feed.client.{OptionDataLevel, QuoteLevel}

/**
 * Case-class equality and hashing cover all nine fields, so identifiers differing in a single
 * flag, such as oneshot, are distinct.
 */
private[impl] case class SubscriptionIdentifier(instrument: String,
                                                quoteLevel: QuoteLevel,
                                                trades: Boolean,
                                                auxData: Boolean,
                                                optionDataLevel: OptionDataLevel,
                                                forceSubscription: Boolean,
                                                filterBySchedule: Boolean,
                                                oneshot: Boolean,
                                                bondData: Boolean)

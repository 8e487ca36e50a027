/*
 * Carries one Boolean, enabled, as its own case-class type.
 */
package eu.milaren.feed.client.impl

private[impl] case class ForcedThrottling(enabled: Boolean)

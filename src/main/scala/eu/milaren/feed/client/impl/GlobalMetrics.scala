/*
 * Builds a fixed set of counters and meters from the environment's metrics registry when
 * constructed, under "feed-client." names grouped as TCP transport totals and market-data totals,
 * and exposes them as public fields for callers to update.
 */
package eu.milaren.feed.client.impl

import eu.milaren.bootstrap.Environment

/**
 * Totals without a gateway in the name. ConnectionMetrics marks these alongside its own
 * gateway-scoped metrics, and remove() leaves them registered.
 */
private[impl] class GlobalMetrics(environment: Environment) {
  /**
   * These names carry no gateway part, so every connection updates this single total rather than a
   * per-gateway figure.
   */
  val connectionCount = environment.metrics.counter("feed-client.tcp.connections")
  val bytesSent = environment.metrics.meter("feed-client.tcp.bytes-sent")
  val bytesReceived = environment.metrics.meter("feed-client.tcp.bytes-received")
  val messagesSent = environment.metrics.meter("feed-client.tcp.messages-sent")
  val messagesReceived = environment.metrics.meter("feed-client.tcp.messages-received")
  /**
   * This is a counter, like connectionCount; every other field here is a meter.
   */
  val subscriptionCount = environment.metrics.counter("feed-client.market-data.subscriptions")
  val statuses = environment.metrics.meter("feed-client.market-data.statuses")
  val quotes = environment.metrics.meter("feed-client.market-data.quotes")
  val trades = environment.metrics.meter("feed-client.market-data.trades")
  val auxData = environment.metrics.meter("feed-client.market-data.aux-data")
  val optionData = environment.metrics.meter("feed-client.market-data.option-data")
  val bondData = environment.metrics.meter("feed-client.market-data.bond-data")
}

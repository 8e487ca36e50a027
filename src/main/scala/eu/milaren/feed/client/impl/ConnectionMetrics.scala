/*
 * Tracks the metrics of one gateway connection. Each counter, meter, histogram and gauge is
 * registered under a name prefixed with feed-client.gateways and the gateway, and that name is
 * recorded so remove() can unregister the whole set at once. Callbacks such as messageReceived or
 * quoteReceived update the per-connection metric. For traffic, data types and subscriptions they
 * also update the matching metric in GlobalMetrics. Latency and throttling state are kept only per
 * connection.
 */
package eu.milaren.feed.client.impl

import com.codahale.metrics._
import eu.milaren.bootstrap.Environment
import eu.milaren.metrics.MetricRegistryExtensions._
import eu.milaren.metrics.SettableGauge

import scala.collection.mutable

private[impl] class ConnectionMetrics(
  environment: Environment,
  globalMetrics: GlobalMetrics,
  gateway: String,
  latencyMetricsWindow: Int
) {

  /**
   * Declared before the metric vals below because class fields initialise in order; placed after
   * them, metric() would add to a null set.
   */
  private val metricNames: mutable.Set[String] = mutable.Set.empty

  // Registers a gateway-scoped metric and remembers its name so remove() can drop it
  private def metric[A <: Metric](name: String, make: => A): A = {
    // For gateway gw1 and name tcp.latency this gives feed-client.gateways.gw1.tcp.latency.
    val fullName = s"feed-client.gateways.$gateway.$name"
    metricNames.add(fullName)
    environment.metrics.getOrRegister(fullName, make)
  }

  private val bytesSent = metric("tcp.bytes-sent", new Meter())
  private val bytesReceived = metric("tcp.bytes-received", new Meter())
  private val messagesSent = metric("tcp.messages-sent", new Meter())
  private val messagesReceived = metric("tcp.messages-received", new Meter())
  private val incomingMessageSize = metric(
    "tcp.server-message-size",
    new Histogram(new ExponentiallyDecayingReservoir)
  )
  private val outgoingMessageSize = metric(
    "tcp.client-message-size",
    new Histogram(new ExponentiallyDecayingReservoir)
  )
  private val subscriptions = metric("market-data.subscriptions", new Counter)
  private val statuses = metric("market-data.statuses", new Meter)
  private val quotes = metric("market-data.quotes", new Meter)
  private val trades = metric("market-data.trades", new Meter)
  private val auxData = metric("market-data.aux-data", new Meter)
  private val optionData = metric("market-data.option-data", new Meter)
  private val bondData = metric("market-data.bond-data", new Meter)
  private val skippedQuotes = metric("market-data.skipped-quotes", new Meter)
  /**
   * Keeps only the last latencyMetricsWindow round-trip samples, so percentiles reflect recent
   * heartbeats rather than a decaying history.
   */
  private val rtt = metric(
    "tcp.latency",
    new Histogram(new SlidingWindowReservoir(latencyMetricsWindow))
  )
  /**
   * Holds 1 while throttling is in effect and 0 otherwise, as set by throttlingStarted and
   * throttlingStopped.
   */
  private val throttled = metric("tcp.throttling", new SettableGauge(0))

  /**
   * Unregisters every name added through metric(); the GlobalMetrics meters and counter are left
   * untouched.
   */
  def remove(): Unit = metricNames.foreach(environment.metrics.remove)

  def messageReceived(size: Int): Unit = {
    messagesReceived.mark()
    globalMetrics.messagesReceived.mark()
    // Byte meters also count the frame header, so a 100-byte message adds 102 here while the size
    // histogram records 100.
    bytesReceived.mark(size + ConnectionMetrics.FrameHeader)
    globalMetrics.bytesReceived.mark(size + ConnectionMetrics.FrameHeader)
    incomingMessageSize.update(size)
  }

  def messageSent(size: Int): Unit = {
    messagesSent.mark()
    globalMetrics.messagesSent.mark()
    bytesSent.mark(size + ConnectionMetrics.FrameHeader)
    globalMetrics.bytesSent.mark(size + ConnectionMetrics.FrameHeader)
    outgoingMessageSize.update(size)
  }

  def heartbeatResponseReceived(rtt: Long): Unit = this.rtt.update(rtt)

  def throttlingStarted(): Unit = throttled.update(1)

  def throttlingStopped(skippedQuotes: Int): Unit = {
    throttled.update(0)
    // Adds the number of quotes dropped during the throttling period that just ended.
    this.skippedQuotes.mark(skippedQuotes)
  }

  def quoteReceived(): Unit = {
    quotes.mark()
    globalMetrics.quotes.mark()
  }

  def tradeReceived(): Unit = {
    trades.mark()
    globalMetrics.trades.mark()
  }

  def auxDataReceived(): Unit = {
    auxData.mark()
    globalMetrics.auxData.mark()
  }

  def optionDataReceived(): Unit = {
    optionData.mark()
    globalMetrics.optionData.mark()
  }

  def bondDataReceived(): Unit = {
    bondData.mark()
    globalMetrics.bondData.mark()
  }

  def statusReceived(): Unit = {
    statuses.mark()
    globalMetrics.statuses.mark()
  }

  def subscriptionAdded(): Unit = {
    globalMetrics.subscriptionCount.inc()
    subscriptions.inc()
  }
  def subscriptionRemoved(): Unit = {
    globalMetrics.subscriptionCount.dec()
    subscriptions.dec()
  }
}

private[impl] object ConnectionMetrics {
  /**
   * Bytes added to each message size for the byte meters.
   */
  private val FrameHeader = 2
}

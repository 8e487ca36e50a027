/*
 * Owns the url-to-Connection map behind FeedClient. subscribe builds an identifier and a
 * SubscriptionImpl, and add fetches or creates the url's Connection and hands the subscription to
 * it. A new connection takes the next loop of the shared group, increments the connection count,
 * and removes itself from the map when its shutdown promise completes. The map is guarded by its
 * own lock, since those listeners run on event loop threads.
 */
package eu.milaren.feed.client.impl

import com.typesafe.config.{Config, ConfigFactory}
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.bootstrap.Environment
import eu.milaren.feed.client.{ConnectionListener, FeedClient, OptionDataLevel, QuoteLevel}
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.util.concurrent.{DefaultThreadFactory, Future}

import scala.collection.mutable

/**
 * One Connection per url, each on a loop of the shared event loop group. A connection that closes
 * (idle) is forgotten, and the next subscription to its url starts a new one.
 */
private[client] class FeedClientImpl(environment: Environment,
                                     connectionListener: ConnectionListener,
                                     config: Config = ConfigFactory.load().getConfig("milaren.feed-client"))
  extends FeedClient with StrictLogging {

  private val settings = ClientSettings.fromConfig(config)
  private val globalMetrics = new GlobalMetrics(environment)
  private val connections = mutable.Map.empty[String, Connection]

  /**
   * Removes only while the map still holds this very connection, so a late shutdown of a replaced
   * connection cannot drop its successor or decrement the count twice.
   */
  private def forget(url: String, connection: Connection): Unit = connections.synchronized {
    if (connections.get(url).contains(connection)) {
      connections.remove(url)
      globalMetrics.connectionCount.dec()
    }
  }

  private def connection(url: String): Connection = connections.synchronized {
    connections.getOrElseUpdate(url, {
      val connection = new Connection(environment, FeedClientImpl.group.next(), connectionListener, settings, globalMetrics, url)
      globalMetrics.connectionCount.inc()
      connection.shutdownPromise.addListener((_: Future[Unit]) => forget(url, connection))
      connection.start()
    })
  }

  private def add(url: String, identifier: SubscriptionIdentifier, subscription: SubscriptionImpl): Unit = {
    val target = connection(url)
    target.addSubscription(identifier, subscription).addListener { (future: Future[Unit]) =>
      if (!future.isSuccess) {
        if (target.shutdownPromise.isDone) {
          // The connection closed just before the subscription reached it: start a new one.
          forget(url, target)
          // forget must run first, or connection(url) would hand back the same closed connection
          // and the retry would fail again.
          add(url, identifier, subscription)
        } else logger.error(s"Unable to add a subscription to $url", future.cause())
      }
    }
  }

  override def subscribe(url: String,
                         instrument: String,
                         quoteLevel: QuoteLevel,
                         trades: Boolean,
                         auxData: Boolean,
                         optionDataLevel: OptionDataLevel,
                         listener: FeedClient.Listener,
                         forceSubscribe: Boolean,
                         filterBySchedule: Boolean,
                         oneshot: Boolean,
                         bondData: Boolean): FeedClient.Subscription = {
    // Equal options give equal identifiers, which is what lets MainHandler share one server
    // subscription among them.
    val identifier = SubscriptionIdentifier(instrument, quoteLevel, trades, auxData, optionDataLevel,
      forceSubscribe, filterBySchedule, oneshot, bondData)
    val subscription = new SubscriptionImpl(identifier, listener)
    // The handle is returned at once; the add completes asynchronously, and a failure on a live
    // connection is only logged.
    add(url, identifier, subscription)
    subscription
  }

  override def toggleForcedThrottling(url: String, enabled: Boolean): Unit =
    // The lock covers only the lookup; no connection is created for an unknown url.
    connections.synchronized(connections.get(url)).foreach(_.toggleForcedThrottling(enabled))
}

private object FeedClientImpl {
  /** Shared by every client; daemon threads, since a FeedClient is never shut down. */
  private lazy val group = new NioEventLoopGroup(0, new DefaultThreadFactory("feed-client", true))
}

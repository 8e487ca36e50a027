/*
 * Holds a subscription's identifier and listener, and exposes cancellation as a Netty future that
 * completes when cancel is called.
 */
package eu.milaren.feed.client.impl

import eu.milaren.feed.client.FeedClient
import io.netty.util.concurrent.{DefaultPromise, Future, GlobalEventExecutor}

private[impl] class SubscriptionImpl(val identifier: SubscriptionIdentifier,
                                     val listener: FeedClient.Listener) extends FeedClient.Subscription {
  private val cancelPromise = new DefaultPromise[Unit](GlobalEventExecutor.INSTANCE)
  def cancelFuture: Future[Unit] = cancelPromise

  /**
   * A second call throws IllegalStateException, because setSuccess rejects an already completed
   * promise.
   */
  def cancel(): Unit = cancelPromise.setSuccess(())
}

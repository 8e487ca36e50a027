/*
 * Final Netty handler of a feed connection. It turns Connect, Subscribe, Unsubscribe and
 * throttling commands into connects and protocol requests, and routes each ServerMessage to the
 * SubscriptionState of its subscription id. States are indexed by identifier for subscribe and
 * unsubscribe, and by numeric id for server replies. A state moves from Subscribing to Subscribed
 * on success, or to Failed on a failure or server cancel; a Failed state is retried on a timer
 * scheduled on ctx.executor(), so the maps are only touched from the channel's event loop.
 */
package eu.milaren.feed.client.impl.handler

import java.io.IOException

import com.typesafe.scalalogging.StrictLogging
import eu.milaren.feed.client.impl.Util._
import eu.milaren.feed.client.impl.handler.state.SubscriptionState
import eu.milaren.feed.client.impl.{Connection, ConnectionMetrics, SubscriptionIdentifier, SubscriptionImpl}
import eu.milaren.feed.proto.server.ServerMessage
import io.netty.channel.{ChannelDuplexHandler, ChannelFuture, ChannelHandlerContext, ChannelPromise}

import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

private[impl] object MainHandler {

  /** Fired from initChannel: resolves the address and connects the channel. */
  case class Connect(address: Try[Address])

  /** Written by Connection; becomes a subscription request unless the identifier is already subscribed. */
  case class Subscribe(subscription: SubscriptionImpl)

  /** Written by Connection; becomes a cancel request once no subscription of the identifier is left. */
  case class Unsubscribe(subscription: SubscriptionImpl)

  case class ToggleForcedThrottling(enabled: Boolean)
}

/**
 * Last in the pipeline. Keeps one SubscriptionState per identifier for its channel; a new channel
 * starts empty and gets every subscription again from Connection.channelConnected.
 */
private[impl] class MainHandler(connection: Connection,
                                reconnectInterval: FiniteDuration,
                                tcpNoDelay: Boolean,
                                connectionMetrics: ConnectionMetrics) extends ChannelDuplexHandler with StrictLogging {

  import MainHandler._

  /**
   * Ids start at 1 and only grow for the life of this handler; a retry reuses its old id rather
   * than taking a new one.
   */
  private var nextSubscriptionId = 1
  private val states = mutable.AnyRefMap.empty[SubscriptionIdentifier, SubscriptionState]
  private val statesById = mutable.HashMap.empty[Int, SubscriptionState]
  /**
   * Maps each identifier to its last failure reason; the whole map is handed to Connection each
   * time an entry is added or removed.
   */
  private val failedSubscriptions = mutable.AnyRefMap.empty[SubscriptionIdentifier, String]

  /**
   * Both maps must be updated together, because each state change (Subscribing to Subscribed, or
   * to Failed) keeps the identifier and id but replaces the object.
   */
  private def put(state: SubscriptionState): Unit = {
    states(state.identifier) = state
    statesById(state.subscriptionId) = state
  }

  override def userEventTriggered(ctx: ChannelHandlerContext, evt: AnyRef): Unit = evt match {
    case Connect(address) =>
      val channel = ctx.channel()
      // Resolving an SRV address queries DNS and may fail like a malformed url.
      address.flatMap(a => Try(a.resolve)) match {
        case Success(resolved) =>
          // A failed connect is reported to Connection and the channel is closed; nothing is
          // retried here.
          channel.connect(resolved).addListener { (future: ChannelFuture) =>
            if (!future.isSuccess) {
              connection.channelFailed(channel, future.cause())
              channel.close()
            }
          }
        case Failure(cause) =>
          connection.channelFailed(channel, cause)
          channel.close()
      }

    case HandshakeHandler.HandshakeDone =>
      // Options are written before Connection is told, so they go out ahead of the subscription
      // requests that channelConnected writes.
      ctx.writeAndFlush(Proto.initialOptions(tcpNoDelay))
      connection.channelConnected(ctx.channel())

    case HeartbeatHandler.Heartbeat(rtt) =>
      connection.heartbeatResponseReceived(rtt)
      connectionMetrics.heartbeatResponseReceived(rtt)

    case _ => super.userEventTriggered(ctx, evt)
  }

  override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
    connection.channelFailed(ctx.channel(), cause)
    ctx.close()
  }

  override def channelInactive(ctx: ChannelHandlerContext): Unit = {
    connection.channelFailed(ctx.channel(), new IOException("Connection closed"))
    // Retry timers of Failed states are cancelled so that none fires against the closed channel.
    states.values.foreach {
      case failed: SubscriptionState.Failed => failed.resubscribeTimer.cancel(false)
      case _ =>
    }
    super.channelInactive(ctx)
  }

  override def write(ctx: ChannelHandlerContext, msg: AnyRef, promise: ChannelPromise): Unit = msg match {
    case Subscribe(subscription) =>
      // An identifier already held, in any state, just gains the listener, and the write completes
      // at once with nothing sent; only the first subscription of an identifier sends a request.
      states.get(subscription.identifier) match {
        case Some(state) =>
          state.addSubscription(subscription)
          promise.setSuccess()
        case None =>
          val state = new SubscriptionState.Subscribing(
            subscription.identifier, nextSubscriptionId, mutable.LinkedHashSet(subscription))
          nextSubscriptionId += 1
          put(state)
          // The request carries the caller's promise, so the caller's future fails if the write
          // does.
          ctx.write(Proto.subscriptionRequest(state.subscriptionId, state.identifier), promise)
      }

    case Unsubscribe(subscription) =>
      // The filter removes the subscription as a side effect and keeps the state only when that
      // left it empty; an unknown identifier and a state with listeners left both end in the bare
      // success below.
      states.get(subscription.identifier).filter { state =>
        state.removeSubscription(subscription)
        state.isEmpty
      } match {
        case Some(state) =>
          states.remove(state.identifier)
          statesById.remove(state.subscriptionId)
          state match {
            case failed: SubscriptionState.Failed => failed.resubscribeTimer.cancel(false)
            case _ =>
          }
          // Dropping the identifier also drops its failure, and Connection is given the smaller
          // set.
          if (failedSubscriptions.remove(state.identifier).isDefined) {
            connection.reportFailedSubscriptions(ctx.channel(), failedSubscriptions)
          }
          // The cancel goes out even for a Failed state, under the id that state had.
          ctx.write(Proto.subscriptionCancelRequest(state.subscriptionId), promise)
        case _ =>
          promise.setSuccess()
      }

    case ToggleForcedThrottling(enabled) =>
      ctx.write(Proto.toggleForcedThrottling(enabled), promise)

    case _ => super.write(ctx, msg, promise)
  }

  override def channelRead(ctx: ChannelHandlerContext, msg: AnyRef): Unit = msg match {
    case message: ServerMessage => handle(ctx, message)
    case _ => super.channelRead(ctx, msg)
  }

  /** Runs fn on the Subscribed state of the id; updates for other states or unknown ids are dropped. */
  private def subscribed(subscriptionId: Int)(fn: SubscriptionState.Subscribed => Unit): Unit =
    statesById.get(subscriptionId) match {
      case Some(state: SubscriptionState.Subscribed) => fn(state)
      case _ => logger.debug(s"Dropping an update for subscription $subscriptionId, which is not subscribed")
    }

  private def handle(ctx: ChannelHandlerContext, message: ServerMessage): Unit = {
    // Only the first non-null payload, checked in this order, is handled.
    if (message.getSubscriptionSuccess != null) {
      val success = message.getSubscriptionSuccess
      statesById.get(success.getSubscriptionId) match {
        // Only a Subscribing state becomes Subscribed; a success for a state that is already
        // subscribed, failed or removed is ignored.
        case Some(subscribing: SubscriptionState.Subscribing) =>
          val state = subscribing.subscribed(success)
          put(state)
          state.handleStart(success)
          // A success after a retry clears the identifier's failure, and Connection is given the
          // updated set.
          if (failedSubscriptions.remove(state.identifier).isDefined) {
            connection.reportFailedSubscriptions(ctx.channel(), failedSubscriptions)
          }
        case _ =>
      }
    } else if (message.getSubscriptionFailure != null) {
      val failure = message.getSubscriptionFailure
      subscriptionFailed(ctx, failure.getSubscriptionId, failure.getErrorMessage)
    } else if (message.getSubscriptionCancel != null) {
      val cancel = message.getSubscriptionCancel
      // A server cancel is handled as a failure, so it is also retried after reconnectInterval.
      subscriptionFailed(ctx, cancel.getSubscriptionId, Option(cancel.getReason).getOrElse("Cancelled by the server"))
    } else if (message.getFullQuote != null) {
      // The metrics count every quote received, including one that subscribed drops for lack of a
      // Subscribed state.
      connectionMetrics.quoteReceived()
      subscribed(message.getFullQuote.getSubscriptionId)(_.handleQuote(message.getFullQuote))
    } else if (message.getQuoteDelta != null) {
      connectionMetrics.quoteReceived()
      subscribed(message.getQuoteDelta.getSubscriptionId)(_.handleQuoteDelta(message.getQuoteDelta))
    } else if (message.getTrade != null) {
      connectionMetrics.tradeReceived()
      subscribed(message.getTrade.getSubscriptionId)(_.handleTrade(message.getTrade))
    } else if (message.getAuxData != null) {
      connectionMetrics.auxDataReceived()
      subscribed(message.getAuxData.getSubscriptionId)(_.handleAuxData(message.getAuxData))
    } else if (message.getOptionData != null) {
      connectionMetrics.optionDataReceived()
      subscribed(message.getOptionData.getSubscriptionId)(_.handleOptionData(message.getOptionData))
    } else if (message.getBondData != null) {
      connectionMetrics.bondDataReceived()
      subscribed(message.getBondData.getSubscriptionId)(_.handleBondData(message.getBondData))
    } else if (message.getFeedStatus != null) {
      connectionMetrics.statusReceived()
      subscribed(message.getFeedStatus.getSubscriptionId)(_.handleStatusChange(message.getFeedStatus))
    } else if (message.getThrottleStart != null) {
      // Throttling concerns the whole connection, not one subscription, so only Connection and the
      // metrics are told.
      connection.throttlingStarted(message.getThrottleStart.getTimestamp)
      connectionMetrics.throttlingStarted()
    } else if (message.getThrottleEnd != null) {
      val end = message.getThrottleEnd
      connection.throttlingStopped(end.getStartTimestamp, end.getEndTimestamp, end.getSkippedQuotes)
      connectionMetrics.throttlingStopped(end.getSkippedQuotes)
    }
  }

  /**
   * The state turns Failed and its listeners get the reason; after reconnectInterval the request is
   * sent again under the same subscriptionId, unless the state has been dropped meanwhile.
   */
  private def subscriptionFailed(ctx: ChannelHandlerContext, subscriptionId: Int, reason: String): Unit = {
    statesById.get(subscriptionId) match {
      // A state that is already Failed keeps its first timer and reason; an unknown id is ignored.
      case Some(_: SubscriptionState.Failed) | None =>
      case Some(state) =>
        // When the timer fires it checks the map again, and sends nothing if Unsubscribe removed
        // the state or something replaced it. Example: with a reconnectInterval of 5 seconds, a
        // failure at time t resends the request at t+5 under the same id.
        val timer = ctx.executor().schedule(runnable {
          statesById.get(subscriptionId) match {
            case Some(failed: SubscriptionState.Failed) =>
              // The new Subscribing state keeps the listeners gathered while the state was Failed.
              put(new SubscriptionState.Subscribing(failed.identifier, subscriptionId, failed.subscriptions))
              ctx.writeAndFlush(Proto.subscriptionRequest(subscriptionId, failed.identifier))
            case _ =>
          }
        }, reconnectInterval.length, reconnectInterval.unit)
        // The timer is stored in the Failed state so that Unsubscribe and channelInactive can
        // cancel it.
        val failed = state.failed(timer)
        put(failed)
        failed.reportFailure(reason)
        failedSubscriptions(state.identifier) = reason
        connection.reportFailedSubscriptions(ctx.channel(), failedSubscriptions)
    }
  }
}

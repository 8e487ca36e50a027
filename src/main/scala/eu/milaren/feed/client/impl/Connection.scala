/*
 * Manages one client connection to a feed gateway URL, moving a Netty channel through a small
 * state machine (Created, Connecting, Connected, Failed, Recovering, Closed) on one event loop.
 * Callers add subscriptions and toggle throttling. This work is queued onto the loop, which
 * updates the subscription set and, when a channel is connected, writes Subscribe, Unsubscribe or
 * throttling messages. Pipeline handlers call back into channelConnected, channelFailed,
 * reportFailedSubscriptions and the heartbeat and throttling hooks. These update state, monitor
 * indicators and the listener. A failure schedules a reconnect, and a connection left without
 * subscriptions is closed after the idle timeout, after which cleanup completes shutdownPromise.
 */
package eu.milaren.feed.client.impl

import java.util.concurrent.ScheduledFuture

import com.velnelio.commons.utils.text.PrettyPrinting._
import com.google.common.collect.HashMultimap
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.bootstrap.Environment
import eu.milaren.feed.client.ConnectionListener.ConnectionState
import eu.milaren.feed.client.impl.Util._
import eu.milaren.feed.client.impl.handler._
import eu.milaren.feed.client.impl.handler.MainHandler.{Subscribe, ToggleForcedThrottling, Unsubscribe}
import eu.milaren.feed.client.{ConnectionListener, FeedStatus}
import eu.milaren.monitor.client.{Indicator, IndicatorStatus}
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.{ByteBuf, UnpooledByteBufAllocator}
import io.netty.channel._
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.{LengthFieldBasedFrameDecoder, LengthFieldPrepender}
import io.netty.util.concurrent.{DefaultPromise, Future}
import org.joda.time.{Instant, Period}

import scala.collection.SortedMap
import scala.collection.mutable
import scala.collection.JavaConverters._
import scala.util.Try

/**
 * The state, subscription and timer fields are plain mutable fields. The methods taking work from
 * callers move it onto loop before touching them.
 */
private[impl] class Connection(environment: Environment,
                               loop: EventLoop,
                               connectionListener: ConnectionListener,
                               settings: ClientSettings,
                               globalMetrics: GlobalMetrics,
                               url: String) extends StrictLogging {

  import Connection._

  /**
   * Closed is terminal: cleanup sets it, and no method changes state once it is Closed.
   */
  private var state: State = State.Created

  /**
   * Set-valued multimap: one identifier can map to several subscriptions, but putting the same
   * identifier and subscription twice keeps a single entry.
   */
  private val subscriptions = HashMultimap.create[SubscriptionIdentifier, SubscriptionImpl]

  /**
   * A malformed URL does not fail construction. The Failure is passed to the pipeline in the
   * Connect event, and the metrics are named "invalid-address".
   */
  private val address = Try(Address.apply(url))

  private val connectionMetrics = {
    val id = address.map(_.metricName).getOrElse("invalid-address")
    new ConnectionMetrics(environment, globalMetrics, id, settings.latencyMetricsWindow)
  }

  /**
   * Each reschedule cancels the previous future without interrupting it, so at most one of each
   * timer is pending.
   */
  private var idleTimer = Option.empty[ScheduledFuture[_]]
  private var reconnectTimer = Option.empty[ScheduledFuture[_]]

  /**
   * Completed in cleanup, when the connection reaches Closed.
   */
  private[impl] val shutdownPromise: DefaultPromise[Unit] = new DefaultPromise(loop)

  private val connectionIndicator: Indicator =
    environment.monitor.indicator("feed.connection", Some(url), "connections", "feed gateways", url)
  /**
   * Created only when the connected gateway reports failing subscriptions. It is removed when they
   * clear or the channel fails.
   */
  private var failedSubscriptionIndicator = Option.empty[Indicator]

  /**
   * Does nothing when the pair is absent, so a repeated cancel is harmless. When connected, the
   * metric update and cancellation callback wait for the Unsubscribe write. Otherwise an
   * already-succeeded future runs them on a later loop turn.
   */
  private def removeSubscription(identifier: SubscriptionIdentifier, subscription: SubscriptionImpl): Unit = {
    if (subscriptions.remove(identifier, subscription)) {
      val future: Future[_] = state match {
        case State.Connected(channel) =>
          channel.writeAndFlush(Unsubscribe(subscription))
        case _ =>
          loop.newSucceededFuture(null)
      }
      // The write's outcome is not inspected: success and failure both lead to the callback.
      future.addListener((_: Future[_]) => loop.execute(runnable {
        connectionMetrics.subscriptionRemoved()
        safely(subscription.listener.subscriptionCancelled())
      }))
      // The last removal starts the idle countdown instead of closing at once, so a new
      // subscription within the timeout keeps the channel.
      if (subscriptions.isEmpty) {
        rescheduleIdleTimer()
      }
    }
  }

  private def rescheduleIdleTimer(): Unit = {
    idleTimer.foreach(_.cancel(false))
    idleTimer = Some(loop.schedule(runnable {
      // Rechecked when the timer fires, because a subscription may have been added in the
      // meantime.
      if (state != State.Closed && subscriptions.isEmpty) {
        closeIdle()
      }
    }, settings.idleTimeout.length, settings.idleTimeout.unit))
  }

  private def closeIdle(): Unit = {
    logger.info(s"Closing idle connection for $url")
    safely(connectionListener.connectionStateChanged(url, ConnectionState.Disconnected("Idle connection closed")))
    cleanup()
  }

  /**
   * After reconnectInterval, an empty subscription set closes the connection instead of
   * reconnecting. Otherwise doConnect retries from Failed.
   */
  private def scheduleReconnectTimer(): Unit = {
    reconnectTimer.foreach(_.cancel(false))
    reconnectTimer = Some(loop.schedule(runnable {
      if (subscriptions.isEmpty) {
        closeIdle()
      } else doConnect()
    }, settings.reconnectInterval.length, settings.reconnectInterval.unit))
  }

  /**
   * The returned future fails with IllegalStateException once Closed. If not yet connected,
   * Subscribe is sent later by channelConnected along with all other subscriptions.
   */
  def addSubscription(identifier: SubscriptionIdentifier, subscription: SubscriptionImpl): Future[Unit] = {
    loop.submit(callable {
      state match {
        case State.Closed => throw new IllegalStateException("Unable to add subscription in state Closed")
        case _ =>
      }
      subscriptions.put(identifier, subscription)
      idleTimer.foreach { f =>
        f.cancel(false)
        idleTimer = None
      }
      connectionMetrics.subscriptionAdded()
      safely(subscription.listener.subscriptionInitialized(subscription))
      state match {
        case State.Connected(channel) =>
          channel.writeAndFlush(Subscribe(subscription))
        case _ =>
      }
      // A later cancel is handled by removeSubscription on the loop, whichever thread completes
      // cancelFuture.
      subscription.cancelFuture.addListener { (_: Future[_]) =>
        loop.execute(runnable {
          removeSubscription(identifier, subscription)
        })
      }
    })
  }

  /**
   * Dropped when not connected; nothing is kept for the next channel.
   */
  def toggleForcedThrottling(enabled: Boolean): Unit = {
    loop.execute(runnable {
      state match {
        case State.Connected(channel) =>
          channel.writeAndFlush(ToggleForcedThrottling(enabled))
        case _ =>
      }
    })
  }

  def start(): this.type = {
    loop.execute(runnable {
      // The require runs on the loop, so a second start fails there and does not throw to the
      // caller.
      require(state == State.Created)
      doConnect()
    })
    this
  }

  /**
   * Cancels both timers, closes any live channel, marks Closed, removes the indicators and
   * completes shutdownPromise. The subscription map is left as it is.
   */
  private def cleanup(): Unit = {
    connectionMetrics.remove()
    idleTimer.foreach(_.cancel(false))
    reconnectTimer.foreach(_.cancel(false))
    state match {
      case State.Connected(channel) => channel.close()
      case State.Connecting(channel) => channel.close()
      case _ =>
    }
    state = State.Closed
    connectionIndicator.remove()
    failedSubscriptionIndicator.foreach(_.remove())
    shutdownPromise.setSuccess(())
  }

  /**
   * Ignores a channel that is no longer current: if Connected(a) and b fails, nothing happens.
   * Created and Recovering accept any channel, because no channel is recorded in those states.
   */
  def channelFailed(channel: Channel, cause: Throwable): Unit = {
    val matches = state match {
      case State.Connected(`channel`) => true
      case State.Connecting(`channel`) => true
      case State.Created | State.Recovering => true
      case _ => false
    }
    if (matches) {
      logger.error(s"Channel for $url failed", cause)
      val failureMessage = String.valueOf(cause)
      safely(connectionListener.connectionStateChanged(url, ConnectionState.Disconnected(failureMessage)))
      state = State.Failed(failureMessage)
      scheduleReconnectTimer()
      connectionIndicator.setStatus(IndicatorStatus.ERROR, "Disconnected", String.valueOf(cause), "failed")
      failedSubscriptionIndicator.foreach(_.remove())
      failedSubscriptionIndicator = None
      // Each subscription gets the same SubscriptionFailed status but stays registered.
      // channelConnected resubscribes it once the reconnect succeeds.
      val status = FeedStatus.SubscriptionFailed(failureMessage)
      subscriptions.values().iterator().asScala.foreach { subscription =>
        safely(subscription.listener.statusChanged(status))
      }
    }
  }

  /**
   * Acts only for the current connected channel. An empty map clears the indicator; otherwise one
   * indicator lists failures sorted by instrument.
   */
  def reportFailedSubscriptions(channel: Channel, failedSubscriptions: mutable.AnyRefMap[SubscriptionIdentifier, String]): Unit = {
    state match {
      case State.Connected(`channel`) =>
        if (failedSubscriptions.isEmpty) {
          failedSubscriptionIndicator.foreach(_.remove())
          failedSubscriptionIndicator = None
        } else {
          // Keyed by instrument, so two failing identifiers with the same instrument give one
          // line, last reason kept, and the status reads "1 failing feeds".
          val failuresByInstrument = failedSubscriptions.foldLeft(SortedMap.empty[String, String]) { (acc, entry) =>
            acc + ((entry._1.instrument, entry._2))
          }
          val indicator = failedSubscriptionIndicator.getOrElse {
            val result = environment.monitor.indicator("feed-client.failing-feeds", "connections", "feed failures", url)
            failedSubscriptionIndicator = Some(result)
            result
          }
          val message = new StringBuilder
          failuresByInstrument.foreach { case (instrument, reason) =>
            message.append(" • ").append(instrument).append(": ").append(reason).append("\n")
          }
          indicator.setStatus(IndicatorStatus.ERROR, s"${failuresByInstrument.size} failing feeds", message.toString(), "failed")
        }
      case _ =>
    }
  }

  /**
   * Only the channel created by the latest doConnect moves to Connected. All current subscriptions
   * are written and then flushed once, which is how resubscription happens after a reconnect.
   */
  def channelConnected(channel: Channel): Unit = {
    state match {
      case State.Connecting(`channel`) =>
        logger.info(s"Channel for $url connected ($channel)")
        safely(connectionListener.connectionStateChanged(url, ConnectionState.Online(String.valueOf(channel.remoteAddress()))))
        state = State.Connected(channel)
        connectionIndicator.setStatus(IndicatorStatus.OK, "Connected", s"Connected to ${channel.remoteAddress()}", "ok")
        subscriptions.values().iterator().asScala.foreach { subscription =>
          channel.write(Subscribe(subscription))
        }
        channel.flush()
      case _ =>
    }
  }

  /**
   * Acts only from Created or Failed, so a timer firing during Connecting, Connected or Closed
   * starts nothing.
   */
  private def doConnect(): Unit = {
    if (state == State.Created || state.isInstanceOf[State.Failed]) {
      val initializer: ChannelInitializer[Channel] = new ChannelInitializer[Channel] {
        override def initChannel(ch: Channel): Unit = {
          val pipeline = ch.pipeline()
          pipeline.addLast(new HandshakeHandler)
          pipeline.addLast(new ClientLengthFieldPrepender(2, settings.preferDirectBuffers))
          // Frames carry a 2-byte length prefix, which the decoder strips, capping frames at 65535
          // bytes to match the 2-byte prepender above.
          pipeline.addLast(new LengthFieldBasedFrameDecoder(65535, 0, 2, 0, 2))
          pipeline.addLast(new TransportMetricsHandler(connectionMetrics))
          pipeline.addLast(Encoder)
          pipeline.addLast(new Decoder)
          pipeline.addLast(new HeartbeatHandler(settings.heartbeatInterval, settings.heartbeatTimeout))
          pipeline.addLast(new MainHandler(Connection.this, settings.reconnectInterval, settings.tcpNoDelay, connectionMetrics))
          // Fired from initChannel so that MainHandler gets the address, or its parse failure,
          // once the whole pipeline is in place.
          pipeline.fireUserEventTriggered(MainHandler.Connect(address))
        }
      }
      // Recovering marks a retry whose channel is not yet recorded; like Created, it lets
      // channelFailed accept any channel.
      state match {
        case State.Failed(_) =>
          state = State.Recovering
        case _ =>
      }
      logger.info(s"Creating a new channel for $url")
      // Only registers the channel; connecting is left to the pipeline's Connect event. The
      // connect timeout reuses the heartbeat timeout.
      val chFuture = new Bootstrap()
        .group(loop)
        .channel(classOf[NioSocketChannel])
        .handler(initializer)
        .option(ChannelOption.ALLOCATOR, new UnpooledByteBufAllocator(settings.preferDirectBuffers))
        .option(ChannelOption.SO_KEEPALIVE, java.lang.Boolean.TRUE)
        .option(ChannelOption.TCP_NODELAY, java.lang.Boolean.TRUE)
        .option[Integer](ChannelOption.CONNECT_TIMEOUT_MILLIS, settings.heartbeatTimeout.toMillis.toInt)
        .register()

      // If channelFailed already ran while registering, state is Failed again. Overwriting it with
      // Connecting would make the scheduled reconnect's doConnect do nothing.
      state match {
        case State.Failed(_) =>
          logger.debug(s"Channel ${chFuture.channel()} has been failed")
        case _ =>
          state = State.Connecting(chFuture.channel())
      }
      // A registration failure reaches channelFailed on a later loop turn, which moves to Failed
      // and schedules a reconnect.
      chFuture.addListener { (future: ChannelFuture) =>
        if (!future.isSuccess) {
          loop.execute(runnable(channelFailed(future.channel(), future.cause())))
        }
      }
    }
  }

  def heartbeatResponseReceived(rtt: Long): Unit = {
    safely(connectionListener.heartbeatResponseReceived(url, rtt))
  }

  /**
   * The timestamp is read as epoch milliseconds in server time.
   */
  def throttlingStarted(timestamp: Long): Unit = {
    logger.warn(pp"Channel for $url throttled (at ${new Instant(timestamp)} server time)")
    safely(connectionListener.throttlingStarted(url, timestamp))
  }

  def throttlingStopped(startTimestamp: Long, endTimestamp: Long, skippedQuotes: Int): Unit = {
    val start = new Instant(startTimestamp)
    val end = new Instant(endTimestamp)
    logger.info(
      pp"Channel for $url no longer throttled after ${new Period(start, end)} ($start - $end server time) and $skippedQuotes skipped quotes")
    safely(connectionListener.throttlingStopped(url, startTimestamp, endTimestamp, skippedQuotes))
  }
}

private[impl] object Connection {

  private sealed trait State

  private object State {

    case object Created extends State

    case class Connecting(channel: Channel) extends State

    case class Connected(channel: Channel) extends State

    case class Failed(reason: String) extends State

    case object Closed extends State

    case object Recovering extends State

  }

  /**
   * Ignores the preferDirect flag Netty passes on each call and uses the constructor value
   * instead, so the buffer type follows settings.preferDirectBuffers.
   */
  class ClientLengthFieldPrepender(bytes: Int, preferDirect: Boolean) extends LengthFieldPrepender(bytes) {
    override def allocateBuffer(ctx: ChannelHandlerContext, msg: ByteBuf, preferDirect: Boolean): ByteBuf = {
      super.allocateBuffer(ctx, msg, this.preferDirect)
    }
  }

}

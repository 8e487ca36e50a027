/*
 * Keeps a client connection alive and watched. On registration it schedules a repeating task on
 * the context's executor that fails the channel when no server heartbeat has come within the
 * timeout. Once the handshake-done event has passed through, the task also sends a timestamped
 * client heartbeat on each run. Server heartbeats are consumed here and turned into a Heartbeat
 * event carrying round-trip time. All other reads pass through unchanged.
 */
package eu.milaren.feed.client.impl.handler

import java.io.IOException

import eu.milaren.feed.proto.client.{ClientHeartbeat, ClientMessage}
import eu.milaren.feed.proto.server.ServerMessage
import io.netty.channel.{ChannelHandlerContext, ChannelInboundHandlerAdapter}
import io.netty.util.concurrent.ScheduledFuture

import scala.concurrent.duration.FiniteDuration

private[impl] class HeartbeatHandler(
                                      heartbeatInterval: FiniteDuration,
                                      heartbeatTimeout: FiniteDuration
                                    ) extends ChannelInboundHandlerAdapter {
  private var task: Option[ScheduledFuture[_]] = None
  private var handshakeDone = false
  /**
   * Milliseconds since the epoch. It is seeded at registration, so before the handshake the
   * timeout counts from registration and is reported as a handshake timeout.
   */
  private var lastAckedHeartbeat: Long = 0

  override def channelUnregistered(ctx: ChannelHandlerContext): Unit = {
    // Passing false means a run already in progress is not interrupted.
    task.foreach(_.cancel(false))
    super.channelUnregistered(ctx)
  }

  // Fails the channel when no heartbeat was acknowledged in time, and sends one once the handshake is done
  private def heartbeatTask(ctx: ChannelHandlerContext) = new Runnable {
    override def run(): Unit = {
      val now = System.currentTimeMillis()
      // With abs, a recorded timestamp ahead of the local clock also counts as elapsed time. For
      // example, with a 30 s timeout, an ack at 1000 and now at 31000 fires, because 30000 >=
      // 30000.
      if (math.abs(now - lastAckedHeartbeat) >= heartbeatTimeout.toMillis) {
        val reason = if (handshakeDone) "Heartbeat timeout" else "Handshake timeout"
        // The task is not cancelled here. It keeps running until channelUnregistered.
        ctx.fireExceptionCaught(new IOException(reason))
      }
      if (handshakeDone) {
        val heartbeat = new ClientHeartbeat()
          .setTimestamp(System.currentTimeMillis())
        ctx.writeAndFlush(new ClientMessage().setClientHeartbeat(heartbeat))
      }
    }
  }

  override def channelRead(ctx: ChannelHandlerContext, msg: AnyRef): Unit = {
    msg match {
      case message: ServerMessage if message.getServerHeartbeat != null =>
        val now = System.currentTimeMillis()
        // The timestamp carried by the server message becomes the new ack time. If it echoes a
        // client heartbeat sent at 5000 and arriving at 5040, the event reports 40.
        lastAckedHeartbeat = message.getServerHeartbeat.getTimestamp
        // The heartbeat is raised as a user event and is not forwarded through channelRead.
        super.userEventTriggered(ctx, HeartbeatHandler.Heartbeat(now - lastAckedHeartbeat))

      case _ => super.channelRead(ctx, msg)
    }
  }

  override def channelRegistered(ctx: ChannelHandlerContext): Unit = {
    lastAckedHeartbeat = System.currentTimeMillis()
    // The first run comes one full interval after registration.
    task = Some(ctx.executor().scheduleAtFixedRate(
      heartbeatTask(ctx),
      heartbeatInterval.length,
      heartbeatInterval.length,
      heartbeatInterval.unit
    ))

    super.channelRegistered(ctx)
  }

  override def userEventTriggered(ctx: ChannelHandlerContext, evt: AnyRef): Unit = {
    if (HandshakeHandler.HandshakeDone == evt) {
      handshakeDone = true
    }

    super.userEventTriggered(ctx, evt)
  }
}

private[impl] object HeartbeatHandler {

  /**
   * Round-trip time in milliseconds, computed as local now minus the echoed timestamp.
   */
  case class Heartbeat(rtt: Long)

}

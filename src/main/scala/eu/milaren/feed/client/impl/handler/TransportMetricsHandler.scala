/*
 * Duplex Netty handler that adds the readable byte count of each non-empty ByteBuf, inbound or
 * outbound, to the shared ConnectionMetrics, then passes the message on unchanged.
 */
package eu.milaren.feed.client.impl.handler

import eu.milaren.feed.client.impl.ConnectionMetrics
import io.netty.buffer.ByteBuf
import io.netty.channel.{ChannelDuplexHandler, ChannelHandlerContext, ChannelPromise}

private[impl] class TransportMetricsHandler(metrics: ConnectionMetrics) extends ChannelDuplexHandler
{
  override def channelRead(ctx: ChannelHandlerContext, msg: AnyRef): Unit = {
    msg match {
      case bb: ByteBuf =>
        // empty buffers are not counted
        if(bb.readableBytes() > 0)
          metrics.messageReceived(bb.readableBytes())
      case _ => ()
    }
    // Measured before forwarding because later handlers may consume or release the buffer;
    // skipping this call would stop the read here.
    super.channelRead(ctx, msg)
  }

  override def write(ctx: ChannelHandlerContext, msg: AnyRef, promise: ChannelPromise): Unit = {
    msg match {
      case bb: ByteBuf =>
        // empty buffers are not counted
        if(bb.readableBytes() > 0)
          metrics.messageSent(bb.readableBytes())
      case _ => ()
    }
    super.write(ctx, msg, promise)
  }
}

package eu.milaren.feed.client.impl.handler

import java.io.IOException

import com.google.common.base.Charsets
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder

private[impl] object HandshakeHandler {
  private val ClientHandshake = "EXF\u0001\u0001".getBytes(Charsets.US_ASCII)
  private val ExpectedHandshake = "EXF\u0001".getBytes(Charsets.US_ASCII)
  case object HandshakeDone
}

private[impl] class HandshakeHandler extends ByteToMessageDecoder {
  override def decode(ctx: ChannelHandlerContext, in: ByteBuf, out: java.util.List[AnyRef]): Unit = {
    // Server handshake is ready?
    if (in.readableBytes() >= HandshakeHandler.ExpectedHandshake.length) {
      val serverHandshake = new Array[Byte](HandshakeHandler.ExpectedHandshake.length)
      in.readBytes(serverHandshake)
      // Server handshake is failed?
      if (serverHandshake.deep != HandshakeHandler.ExpectedHandshake.deep) {
        throw new IOException(s"Handshake failed (expected ${HandshakeHandler.ExpectedHandshake.deep}, got ${serverHandshake.deep})")
      } else {
        // Notify the pipeline and remove this handler
        ctx.fireUserEventTriggered(HandshakeHandler.HandshakeDone)
        ctx.pipeline().remove(this)
      }
    }
  }

  override def channelActive(ctx: ChannelHandlerContext): Unit = {
    val handshake = ctx.alloc().buffer(HandshakeHandler.ClientHandshake.length)
    handshake.writeBytes(HandshakeHandler.ClientHandshake)
    ctx.writeAndFlush(handshake)
    super.channelActive(ctx)
  }
}

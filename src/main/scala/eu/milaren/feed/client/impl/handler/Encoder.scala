/*
 * Writes each outgoing ClientMessage as protobuf straight into the outbound buffer. The false
 * argument asks for heap buffers. A fresh LinkedBuffer on every call lets this one shared object
 * serve several pipelines.
 */
package eu.milaren.feed.client.impl.handler

import io.netty.buffer.{ByteBuf, ByteBufOutputStream}
import io.netty.channel.ChannelHandler.Sharable
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.MessageToByteEncoder
import eu.milaren.feed.proto.client.ClientMessage
import io.protostuff.{LinkedBuffer, ProtobufIOUtil}

@Sharable
private[impl] object Encoder extends MessageToByteEncoder[ClientMessage](false) {
  override def encode(ctx: ChannelHandlerContext, msg: ClientMessage, out: ByteBuf): Unit = {
    ProtobufIOUtil.writeTo(
      new ByteBufOutputStream(out), msg, ClientMessage.getSchema, LinkedBuffer.allocate(LinkedBuffer.DEFAULT_BUFFER_SIZE))
  }
}

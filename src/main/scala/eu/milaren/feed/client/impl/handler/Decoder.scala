/*
 * Reads the readable bytes of each inbound buffer as one protobuf ServerMessage and passes it down
 * the pipeline, logging it at trace level unless it is a heartbeat.
 */
package eu.milaren.feed.client.impl.handler

import java.util

import com.typesafe.scalalogging.StrictLogging
import io.netty.buffer.{ByteBuf, ByteBufInputStream}
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder
import eu.milaren.feed.proto.server.ServerMessage
import io.protostuff.ProtobufIOUtil

private[impl] class Decoder extends ByteToMessageDecoder with StrictLogging {
  override def decode(ctx: ChannelHandlerContext, in: ByteBuf, out: util.List[AnyRef]): Unit = {
    val message = new ServerMessage()
    ProtobufIOUtil.mergeFrom(new ByteBufInputStream(in), message, ServerMessage.getSchema)
    if (message.getServerHeartbeat == null) logger.trace(s"Protobuf message: $message")
    out.add(message)
  }
}

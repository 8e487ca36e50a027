package eu.milaren.feed.client.impl.handler

import java.io.IOException
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.US_ASCII

import io.netty.buffer.{ByteBuf, Unpooled}
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.channel.{ChannelHandlerContext, ChannelInboundHandlerAdapter}
import eu.milaren.feed.proto.server.{Quote, QuoteIds, ServerMessage, Side}
import io.netty.handler.codec.DecoderException
import io.protostuff.{LinkedBuffer, ProtobufIOUtil}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.collection.mutable

class HandlerTest {
  @Test def decimalsAndPackedDepth(): Unit = {
    assertEquals(new BigDecimal("123.45"), Decimals.decimal(2, 12345))
    assertEquals(new BigDecimal("1.2E+3"), Decimals.decimal(-2, 12))
    assertEquals(None, Decimals.optDecimal(Decimals.InvalidScale, 1))
    assertEquals(Seq(12345L, 12L, -5L), Seq("12.345", "1.2E+3", "-0.05").map(s => Decimals.unscaledValue(new BigDecimal(s))))
    assertTrue(Decimals.equals(new BigDecimal("1.0"), new BigDecimal("1.00")))
    try { Decimals.unscaledValue(new BigDecimal("1E+30").setScale(0)); fail() } catch { case _: ArithmeticException => }
    try { Decimals.checkedScale(Decimals.InvalidScale); fail() } catch { case _: IllegalArgumentException => }

    val values = new Array[Long](3 * PackedDepth.ValueWidth)
    PackedDepth.setPriceValue(values, 1, -7)
    PackedDepth.setSizeValue(values, 1, 8)
    PackedDepth.setScales(values, 1, -2, -1)
    PackedDepth.setScales(values, 2, Int.MaxValue, 3)
    assertEquals(Seq(-7L, 8L, -2, -1, Int.MaxValue, 3), Seq(PackedDepth.priceValue(values, 1), PackedDepth.sizeValue(values, 1),
      PackedDepth.priceScale(values, 1), PackedDepth.sizeScale(values, 1), PackedDepth.priceScale(values, 2), PackedDepth.sizeScale(values, 2)))
    assertEquals(Seq(0L, 0L, 0L), values.take(3).toSeq)
  }

  @Test def addressParsing(): Unit = {
    val tcp = Address("feed://feed1.dc.corp.example:7000")
    assertEquals(Address.Tcp("feed1.dc.corp.example", 7000, "feed://feed1.dc.corp.example:7000"), tcp)
    assertEquals("feed1-dc-7000", tcp.metricName)
    assertEquals(new InetSocketAddress("127.0.0.1", 7001), Address("feed://127.0.0.1:7001").resolve)
    val srv = Address("feed://feed1.dc.corp.example")
    assertEquals(Address.SRV("feed1.dc.corp.example", "feed://feed1.dc.corp.example"), srv)
    assertEquals(("feed1-dc", "feed://feed1.dc.corp.example"), (srv.metricName, srv.url))

    for (url <- Seq("http://host:7000", "//host:7000"))
      try { Address(url); fail(url) } catch { case _: IllegalArgumentException => }
    for (url <- Seq("feed://host:0", "feed:///path", "feed:opaque", "feed://:7000"))
      try { Address(url); fail(url) } catch { case _: IOException => }
  }

  private def bytes(text: String): ByteBuf = Unpooled.copiedBuffer(text, US_ASCII)

  @Test def handshake(): Unit = {
    val events = mutable.Buffer[AnyRef]()
    val channel = new EmbeddedChannel(new HandshakeHandler, new ChannelInboundHandlerAdapter {
      override def userEventTriggered(ctx: ChannelHandlerContext, evt: AnyRef): Unit = events += evt
    })
    assertEquals("EXF\u0001\u0001", channel.readOutbound().asInstanceOf[ByteBuf].toString(US_ASCII))
    channel.writeInbound(bytes("EX"))
    assertEquals(Seq(), events)
    // The rest of the server's answer reaches the next handler once the handshake is done.
    channel.writeInbound(bytes("F\u0001rest"))
    assertEquals(Seq(HandshakeHandler.HandshakeDone), events)
    assertNull(channel.pipeline().get(classOf[HandshakeHandler]))
    assertEquals("rest", channel.readInbound().asInstanceOf[ByteBuf].toString(US_ASCII))

    val rejected = new EmbeddedChannel(new HandshakeHandler)
    try { rejected.writeInbound(bytes("EXF\u0002")); fail() }
    catch { case e: DecoderException => assertTrue(e.getCause.isInstanceOf[IOException]) }
  }

  @Test def decoderMergesRepeatedFields(): Unit = {
    def quote(id: String, price: Long) = ProtobufIOUtil.toByteArray(new ServerMessage().setFullQuote(
      new Quote().setSubscriptionId(1).setTimestamp(1L).setMatchesSchedule(true).setBids(new Side().setPriceScale(0).setSizeScale(0)
        .addPriceValuesDeltaenc(price).addSizeValues(1L).setQuoteIds(new QuoteIds().addEntries(id)))),
      ServerMessage.getSchema, LinkedBuffer.allocate())
    // Two encodings one after the other read as one message, whose repeated fields append.
    val channel = new EmbeddedChannel(new Decoder)
    channel.writeInbound(Unpooled.wrappedBuffer(quote("a", 10) ++ quote("b", 1)))
    val bids = channel.readInbound().asInstanceOf[ServerMessage].getFullQuote.getBids
    assertEquals(Seq("a", "b"), bids.getQuoteIds.getEntriesList.asScala)
    assertEquals(Seq(10L, 1L), bids.getPriceValuesDeltaencList.asScala)
  }
}

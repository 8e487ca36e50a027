package eu.milaren.stubs

// Stand-in for the feed gateway, which can't be had here: a small server that serves market data
// read from a text file (see FeedData) over the feed protocol, on 127.0.0.1 only. The handshake is
// "EXF\1\1" from the client and "EXF\1" back, then frames of a 2-byte length and a protobuf
// message. The file's events are replayed in order at a steady pace, looping; every subscription
// gets a snapshot limited to what it asked for, then live updates, quotes as deltas against what
// that subscription last got.
//
//   java -cp "target/classes:target/test-classes:target/lib/*" eu.milaren.stubs.FeedGatewayStub PORT FILE

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.US_ASCII
import java.nio.file.Paths
import java.util

import eu.milaren.feed.proto.DeltaUtils
import eu.milaren.feed.proto.client.{ClientMessage, Subscribe}
import eu.milaren.feed.proto.server._
import eu.milaren.stubs.FeedData.{Book, Level, QuoteEvent, Update}
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.{ByteBuf, ByteBufInputStream, Unpooled}
import io.netty.channel._
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.{ByteToMessageDecoder, LengthFieldBasedFrameDecoder, LengthFieldPrepender}
import io.protostuff.{LinkedBuffer, ProtobufIOUtil}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.duration._

object FeedGatewayStub {
  def main(args: Array[String]): Unit = {
    val Array(port, file) = args
    val stub = new FeedGatewayStub(FeedData.read(Paths.get(file)))
    println(s"Feed gateway stand-in listening on 127.0.0.1:${stub.start(port.toInt)}")
  }

  private def scale(values: Seq[BigDecimal]): Int = (0 +: values.map(_.scale)).max

  private def unscaled(value: BigDecimal, scale: Int): Long = value.setScale(scale).bigDecimal.unscaledValue.longValueExact

  private def side(levels: Seq[Level]): Side = {
    val priceScale = scale(levels.map(_.price))
    val sizeScale = scale(levels.map(_.size))
    val prices = levels.map(l => unscaled(l.price, priceScale))
    new Side(priceScale, sizeScale)
      .setPriceValuesDeltaencList(prices.zip(0L +: prices).map { case (p, previous) => Long.box(p - previous) }.asJava)
      .setSizeValuesList(levels.map(l => Long.box(unscaled(l.size, sizeScale))).asJava)
  }

  /** Insert, update and remove operations turning old into now; None when the side is unchanged. */
  private def sideDelta(old: Seq[Level], now: Seq[Level]): Option[SideDelta] = if (old == now) None else {
    val priceScale = scale(now.map(_.price))
    val sizeScale = scale(now.map(_.size))
    val operations, levels = new util.ArrayList[Integer]
    val prices, sizes = new util.ArrayList[java.lang.Long]
    var lastPrice = 0L
    def operation(kind: SideDelta.OperationType, level: Int, price: Option[BigDecimal], size: Option[BigDecimal]): Unit = {
      operations.add(DeltaUtils.encodeOperation(kind, price.isDefined, size.isDefined))
      levels.add(level)
      price.foreach { p =>
        val value = unscaled(p, priceScale)
        prices.add(value - lastPrice)
        lastPrice = value
      }
      size.foreach(s => sizes.add(unscaled(s, sizeScale)))
    }
    val current = old.toBuffer
    var i = 0
    while (i < now.size) {
      val level = now(i)
      if (i < current.size && current(i).price == level.price) {
        if (current(i).size != level.size) operation(SideDelta.OperationType.UPDATE, i, None, Some(level.size))
        current(i) = level
        i += 1
      } else if (i < current.size && !now.exists(_.price == current(i).price)) {
        if (current.exists(_.price == level.price)) {
          operation(SideDelta.OperationType.REMOVE, i, None, None)
          current.remove(i)
        } else {
          val size = if (current(i).size != level.size) Some(level.size) else None
          operation(SideDelta.OperationType.UPDATE, i, Some(level.price), size)
          current(i) = level
          i += 1
        }
      } else {
        operation(SideDelta.OperationType.INSERT, i, Some(level.price), Some(level.size))
        current.insert(i, level)
        i += 1
      }
    }
    while (current.size > now.size) {
      operation(SideDelta.OperationType.REMOVE, now.size, None, None)
      current.remove(now.size)
    }
    Some(new SideDelta().setNewPriceScale(priceScale).setNewSizeScale(sizeScale)
      .setOperationsList(operations).setOperationLevelsList(levels)
      .setPriceValuesDeltaencList(prices).setSizeValuesList(sizes))
  }

  /** The book as the quote level lets a subscription see it; None for no quotes. */
  private def limit(book: Book, level: Subscribe.QuoteLevel): Option[Book] = level match {
    case Subscribe.QuoteLevel.QL_MARKET_DEPTH => Some(book)
    case Subscribe.QuoteLevel.QL_BEST_PRICE_SIZE => Some(book.copy(bids = book.bids.take(1), asks = book.asks.take(1)))
    case Subscribe.QuoteLevel.QL_BEST_PRICE =>
      def best(levels: Seq[Level]) = levels.take(1).map(_.copy(size = BigDecimal(0)))
      Some(book.copy(bids = best(book.bids), asks = best(book.asks)))
    case _ => None
  }

  private class Instrument {
    var book: Option[(Book, Long)] = None
    val updates = mutable.Map.empty[String, (Update, Long)]
  }

  private class Subscription(val request: Subscribe) {
    val id: Int = request.getSubscriptionId
    var sent: Option[Book] = None
    var sentAt = 0L
  }

  /** Answers the client's handshake, then leaves the bytes to the frame decoder. */
  private class Handshake extends ByteToMessageDecoder {
    override def decode(ctx: ChannelHandlerContext, in: ByteBuf, out: util.List[AnyRef]): Unit = {
      if (in.readableBytes() >= 5) {
        if (in.readBytes(5).toString(US_ASCII) == "EXF\u0001\u0001") {
          ctx.writeAndFlush(Unpooled.copiedBuffer("EXF\u0001", US_ASCII))
          ctx.pipeline().remove(this)
        } else ctx.close()
      }
    }
  }
}

/**
 * Everything runs on its one event loop thread: the replay ticks and every client channel.
 */
class FeedGatewayStub(events: Vector[FeedData.Event], pace: FiniteDuration = 100.millis) {

  import FeedGatewayStub._

  private val group = new NioEventLoopGroup(1)
  private val instruments = mutable.Map.empty[String, Instrument]
  private val sessions = mutable.LinkedHashSet.empty[Session]
  private var position = 0

  private def applyEvent(event: FeedData.Event, now: Long): Unit = {
    val instrument = instruments.getOrElseUpdate(event.instrument, new Instrument)
    event match {
      case QuoteEvent(_, book) => instrument.book = Some((book, now))
      case update: Update => instrument.updates(update.kind) = (update, now)
    }
  }

  // The whole file is applied once first, so every instrument starts with its full state.
  events.foreach(applyEvent(_, System.currentTimeMillis()))

  private def tick(): Unit = {
    val event = events(position % events.size)
    position += 1
    val now = System.currentTimeMillis()
    applyEvent(event, now)
    for (session <- sessions; subscription <- session.subscriptions.values
         if subscription.request.getInstrumentId == event.instrument) event match {
      case QuoteEvent(_, book) => session.sendQuote(subscription, book, now)
      case update: Update => update.message(subscription.id, now, subscription.request).foreach(session.send)
    }
  }

  /** Binds 127.0.0.1:port (0 for any free port) and starts the replay; returns the bound port. */
  def start(port: Int): Int = {
    val server = new ServerBootstrap()
      .group(group)
      .channel(classOf[NioServerSocketChannel])
      .option[java.lang.Boolean](ChannelOption.SO_REUSEADDR, true)
      .childHandler(new ChannelInitializer[Channel] {
        override def initChannel(ch: Channel): Unit = ch.pipeline().addLast(
          new Handshake, new LengthFieldBasedFrameDecoder(65535, 0, 2, 0, 2), new LengthFieldPrepender(2), new Session)
      })
      .bind("127.0.0.1", port).sync().channel()
    group.next().scheduleAtFixedRate(() => tick(), pace.toMillis, pace.toMillis, MILLISECONDS)
    server.localAddress().asInstanceOf[InetSocketAddress].getPort
  }

  /** Closes the server and every client connection. */
  def stop(): Unit = group.shutdownGracefully(0, 0, SECONDS).sync()

  private class Session extends SimpleChannelInboundHandler[ByteBuf] {
    private var channel: Channel = _
    val subscriptions = mutable.LinkedHashMap.empty[Int, Subscription]
    private var throttledSince = Option.empty[Long]
    private var skippedQuotes = 0

    def send(message: ServerMessage): Unit =
      channel.writeAndFlush(Unpooled.wrappedBuffer(
        ProtobufIOUtil.toByteArray(message, ServerMessage.getSchema, LinkedBuffer.allocate())))

    private def quote(id: Int, book: Book, timestamp: Long) =
      new Quote(id, timestamp, book.schedule).setProviderTimestamp(timestamp).setBids(side(book.bids)).setAsks(side(book.asks))

    def sendQuote(subscription: Subscription, book: Book, now: Long): Unit =
      limit(book, subscription.request.getQuoteLevel).filterNot(subscription.sent.contains).foreach { seen =>
        if (throttledSince.isDefined) skippedQuotes += 1
        else {
          subscription.sent match {
            case None => send(new ServerMessage().setFullQuote(quote(subscription.id, seen, now)))
            case Some(previous) =>
              val elapsed = now - subscription.sentAt
              send(new ServerMessage().setQuoteDelta(new QuoteDelta(subscription.id, elapsed)
                .setProviderTimestampDelta(elapsed)
                .setMatchesSchedule(seen.schedule)
                .setBidDelta(sideDelta(previous.bids, seen.bids).orNull)
                .setAskDelta(sideDelta(previous.asks, seen.asks).orNull)))
          }
          subscription.sent = Some(seen)
          subscription.sentAt = now
        }
      }

    private def subscribe(request: Subscribe): Unit = {
      val id: Int = request.getSubscriptionId
      instruments.get(request.getInstrumentId) match {
        case None =>
          send(new ServerMessage().setSubscriptionFailure(new SubscriptionFailure(
            id, s"Unknown instrument ${request.getInstrumentId}", SubscriptionFailure.Code.INVALID_INSTRUMENT)))
        case Some(instrument) =>
          val subscription = new Subscription(request)
          def last(kind: String) =
            instrument.updates.get(kind).flatMap { case (update, at) => update.message(id, at, request) }
          val success = new SubscriptionSuccess(id)
            .setFeedStatus(last("status").map(_.getFeedStatus).getOrElse(new FeedStatus(id, true, true)))
            .setLastTrade(last("trade").map(_.getTrade).orNull)
            .setAuxData(last("aux").map(_.getAuxData).orNull)
            .setOptionData(last("option").map(_.getOptionData).orNull)
            .setBondData(last("bond").map(_.getBondData).orNull)
          for ((book, at) <- instrument.book; seen <- limit(book, request.getQuoteLevel)) {
            success.setQuote(quote(id, seen, at))
            subscription.sent = Some(seen)
            subscription.sentAt = at
          }
          send(new ServerMessage().setSubscriptionSuccess(success))
          if (Boolean.box(true) == request.getSnapshotOnly) {
            send(new ServerMessage().setSubscriptionCancel(new SubscriptionCancel(id).setReason("Snapshot only")))
          } else subscriptions(id) = subscription
      }
    }

    private def forceThrottle(enabled: Boolean): Unit = {
      val now = System.currentTimeMillis()
      (enabled, throttledSince) match {
        case (true, None) =>
          throttledSince = Some(now)
          skippedQuotes = 0
          send(new ServerMessage().setThrottleStart(new ThrottleStart(now)))
        case (false, Some(since)) =>
          throttledSince = None
          send(new ServerMessage().setThrottleEnd(new ThrottleEnd(since, now, skippedQuotes)))
        case _ =>
      }
    }

    override def channelActive(ctx: ChannelHandlerContext): Unit = {
      channel = ctx.channel()
      sessions += this
    }

    override def channelInactive(ctx: ChannelHandlerContext): Unit = sessions -= this

    override def channelRead0(ctx: ChannelHandlerContext, frame: ByteBuf): Unit = {
      val message = new ClientMessage()
      ProtobufIOUtil.mergeFrom(new ByteBufInputStream(frame), message, ClientMessage.getSchema)
      if (message.getClientHeartbeat != null) {
        send(new ServerMessage().setServerHeartbeat(new ServerHeartbeat(System.currentTimeMillis())))
      }
      if (message.getSubscribe != null) subscribe(message.getSubscribe)
      if (message.getUnsubscribe != null) subscriptions.remove(message.getUnsubscribe.getSubscriptionId)
      Option(message.getChannelOptions).flatMap(o => Option(o.getForceThrottle)).foreach(forceThrottle(_))
    }

    override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = ctx.close()
  }
}

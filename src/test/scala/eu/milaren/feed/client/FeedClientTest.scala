/*
 * Integration tests of the feed client against a local gateway stub built from stubs/feed-data.txt
 * with a 10 ms interval. They cover snapshot then live data, unknown instruments, oneshot and
 * cancel, and sharing of one server subscription. They also cover forced throttling, reconnection
 * after a restart, closing an idle connection and SRV look-up. Each test records every callback in
 * order in an Events listener. Its await polls until enough matching events arrive or 5 s pass.
 * setUp starts the stub on a free port, and tearDown cancels every subscription made through
 * subscribe and then stops the stub.
 */
package eu.milaren.feed.client

import java.net.DatagramSocket
import java.nio.file.{Files, Paths}

import com.typesafe.config.ConfigFactory
import com.velnelio.commons.utils.dns.SRVRecord
import eu.milaren.feed.client.ConnectionListener.ConnectionState.{Disconnected, Online}
import eu.milaren.feed.client.FeedStatus.SubscriptionFailed
import eu.milaren.stubs.{FeedData, FeedGatewayStub}
import org.junit.Assert._
import org.junit.{After, Before, Test}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.duration._
import scala.util.Try

class FeedClientTest {

  import FeedClientTest._

  /**
   * Resolved against the working directory, so tests must run from the project root.
   */
  private val dataFile = Paths.get("stubs/feed-data.txt")
  private var stub: FeedGatewayStub = _
  /**
   * Port the stub listens on. startStub stores the port the stub chose, so a restart can reuse it.
   */
  private var port = 0
  private def url = s"feed://127.0.0.1:$port"
  /**
   * Every subscription made through subscribe, so tearDown can cancel them even after a failed
   * assertion.
   */
  private val subscriptions = mutable.Buffer.empty[FeedClient.Subscription]

  private def startStub(at: Int): Unit = {
    stub = new FeedGatewayStub(FeedData.read(dataFile), 10.millis)
    // start returns the bound port; given 0 it takes a free one.
    port = stub.start(at)
  }

  @Before def setUp(): Unit = startStub(0)

  @After def tearDown(): Unit = {
    // Try keeps a cancel that throws from skipping the others and the stub's stop.
    subscriptions.foreach(s => Try(s.cancel()))
    stub.stop()
  }

  /** Short timeouts, on top of reference.conf. */
  private def client(events: Events): FeedClient = new impl.FeedClientImpl(new TestEnvironment, events,
    ConfigFactory.parseString("idle-timeout = 200ms, reconnect-interval = 200ms")
      .withFallback(ConfigFactory.load().getConfig("milaren.feed-client")))

  /**
   * Subscribes at market depth with trades and aux data, no option data and no schedule filter,
   * and registers the subscription for tearDown.
   */
  private def subscribe(client: FeedClient, events: Events, instrument: String = "ES-2412", url: String = url,
                        oneshot: Boolean = false): FeedClient.Subscription = {
    val subscription = client.subscribe(url, instrument, QuoteLevel.MarketDepth, trades = true, auxData = true,
      OptionDataLevel.Disabled, events, filterBySchedule = false, oneshot = oneshot)
    subscriptions += subscription
    subscription
  }

  /** The file's lines of one kind and instrument, from the SCHEDULE field on. */
  private def fileLines(kind: String, instrument: String): Seq[String] =
    // Fields are split on runs of whitespace. A line is kept when its first field is the kind and
    // its second the instrument. The rest is rejoined with single spaces so it compares with
    // render's output.
    Files.readAllLines(dataFile).asScala.map(_.trim.split("\\s+")).collect {
      case fields if fields(0) == kind && fields.length > 2 && fields(1) == instrument => fields.drop(2).mkString(" ")
    }

  /** Each live item must be the one after the previous in the file, the snapshot's item coming first. */
  private def assertFollowsFile(lines: Seq[String], first: String, live: Seq[String]): Unit = {
    val start = lines.indexOf(first)
    assertTrue(s"$first not in $lines", start >= 0)
    live.zipWithIndex.foreach { case (item, i) => assertEquals(lines((start + 1 + i) % lines.size), item) }
  }

  @Test def snapshotThenLiveQuotesAndTradesMatchingTheFile(): Unit = {
    val events = new Events
    // Only this test uses the factory's default configuration instead of the short timeouts.
    val feedClient = FeedClient(new TestEnvironment, events)
    subscribe(feedClient, events)
    events.await() { case Online(_) => }
    val snapshot = events.await() { case s: Snapshot => s }.head
    // The open interest must equal the third field, counted from SCHEDULE, of some aux line for
    // the instrument.
    assertTrue(fileLines("aux", "ES-2412").map(_.split(" ")(2)).contains(snapshot.auxData.openInterest.get.toPlainString))
    // The next five quotes must follow the snapshot's quote line by line in the file, and the next
    // four trades likewise.
    assertFollowsFile(fileLines("quote", "ES-2412"), render(snapshot.quote.get), events.await(5) { case q: Quote => render(q) })
    assertFollowsFile(fileLines("trade", "ES-2412"), render(snapshot.lastTrade.get), events.await(4) { case t: Trade => render(t) })
  }

  @Test def unknownInstrumentOneshotAndCancel(): Unit = {
    val feedClient = client(new Events)
    val unknown = new Events
    subscribe(feedClient, unknown, instrument = "NO-SUCH")
    // The request is sent again after reconnect-interval, and fails again.
    assertEquals(Seq.fill(2)("Unknown instrument NO-SUCH"), unknown.await(2) { case SubscriptionFailed(reason) => reason })

    val oneshot = new Events
    subscribe(feedClient, oneshot, instrument = "EURUSD", oneshot = true)
    // A oneshot subscription yields its snapshot and then fails with "Snapshot only", in that
    // order.
    assertEquals(Seq("snapshot", "Snapshot only"), oneshot.await(2) {
      case _: Snapshot => "snapshot"
      case SubscriptionFailed(reason) => reason
    })

    val cancelled = new Events
    val subscription = subscribe(feedClient, cancelled)
    cancelled.await(2) { case q: Quote => q }
    subscription.cancel()
    cancelled.await() { case Cancelled => }
    // Counting before and after a 100 ms pause, ten times the stub's interval, shows that no
    // update arrives after the cancel.
    val after = cancelled.size
    Thread.sleep(100)
    assertEquals("no update after cancel", after, cancelled.size)
  }

  @Test def subscriptionsOfOneIdentifierShareOneServerSubscription(): Unit = {
    val feedClient = client(new Events)
    val (first, second) = (new Events, new Events)
    val firstSubscription = subscribe(feedClient, first)
    first.await() { case s: Snapshot => s }
    subscribe(feedClient, second)
    second.await() { case s: Snapshot => s }
    // One server subscription: both listeners are handed the very same quote.
    val quote = first.await(1, first.size) { case q: Quote => q }.head
    // eq is reference equality, so the second listener must get the same object, not an equal
    // copy.
    second.await() { case q: Quote if q eq quote => }
    firstSubscription.cancel()
    first.await() { case Cancelled => }
    val seen = second.size
    // Quotes still reach the second listener after the first is cancelled, so the shared server
    // subscription outlives one cancel.
    second.await(3, seen) { case q: Quote => q }
  }

  @Test def forcedThrottling(): Unit = {
    val events = new Events
    val feedClient = client(events)
    subscribe(feedClient, events)
    subscribe(feedClient, events, instrument = "EURUSD")
    // Waits for quotes to flow before throttling, so there are quotes to skip.
    events.await() { case q: Quote => q }
    feedClient.toggleForcedThrottling(url, enabled = true)
    events.await() { case ThrottlingStarted(_) => }
    // Leaves time for quotes to be skipped while throttled.
    Thread.sleep(200)
    feedClient.toggleForcedThrottling(url, enabled = false)
    val stopped = events.await() { case s: ThrottlingStopped => s }.head
    assertTrue(stopped.toString, stopped.skippedQuotes > 0 && stopped.end >= stopped.start)
    // The events after the start marker up to, but not including, the stop marker, in recorded
    // order.
    val during = events.all.dropWhile(!_.isInstanceOf[ThrottlingStarted]).takeWhile(_ != stopped)
    assertFalse("no quote while throttled", during.exists(_.isInstanceOf[Quote]))
  }

  @Test def serverRestartReconnectsAndSubscribesAgain(): Unit = {
    val events = new Events
    val feedClient = client(events)
    subscribe(feedClient, events)
    events.await() { case s: Snapshot => s }
    // Index before the stop, so the waits below see only events from the outage and the
    // reconnection.
    val mark = events.size
    stub.stop()
    events.await(1, mark) { case Disconnected(_) => }
    events.await(1, mark) { case SubscriptionFailed(_) => }
    // Restarting on the same port lets the client reconnect to the url it already holds.
    startStub(port)
    events.await(1, mark) { case Online(_) => }
    val restarted = events.await(1, mark) { case s: Snapshot => s }
    // The quote must come after the new snapshot, which shows live data resumed after subscribing
    // again.
    events.await(1, events.all.indexOf(restarted.head)) { case q: Quote => q }
  }

  @Test def idleConnectionClosesAfterLastCancelAndNextSubscribeOpensAnother(): Unit = {
    val events = new Events
    val feedClient = client(events)
    // Cancelling the only subscription leaves the connection idle, and the 200 ms idle-timeout
    // closes it.
    subscribe(feedClient, events).cancel()
    events.await() { case Cancelled => }
    events.await() { case Disconnected("Idle connection closed") => }
    // Index before the new subscribe, so the waits below skip the first connection's Online and
    // any earlier events.
    val mark = events.size
    subscribe(feedClient, events)
    events.await(1, mark) { case Online(_) => }
    events.await(1, mark) { case s: Snapshot => s }
  }

  @Test def urlWithoutPortGoesThroughSrv(): Unit = {
    // Finds a free UDP port by binding to 0 and closing the socket; dnsmasq takes it just after.
    val dnsPort = { val socket = new DatagramSocket(0); try socket.getLocalPort finally socket.close() }
    // Runs dnsmasq in the foreground as a DNS server with one record: an SRV entry for
    // _feed._tcp.example.test pointing at the stub's port. The test needs /usr/sbin/dnsmasq.
    val dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "--no-daemon", s"--port=$dnsPort", "--listen-address=127.0.0.1",
      "--bind-interfaces", "--no-resolv", "--no-hosts", "--conf-file=/dev/null",
      s"--srv-host=_feed._tcp.example.test,127.0.0.1,$port").redirectErrorStream(true).start()
    // Points JNDI DNS look-ups at the local dnsmasq.
    System.setProperty("java.naming.provider.url", s"dns://127.0.0.1:$dnsPort")
    try {
      val deadline = System.currentTimeMillis() + 5000
      // Polls up to 5 s until the record resolves, since dnsmasq needs time to start.
      while (SRVRecord.resolve("example.test").isLeft && System.currentTimeMillis() < deadline) Thread.sleep(50)
      val events = new Events
      val feedClient = client(events)
      // The url has no port, so host and port come from the SRV record.
      subscribe(feedClient, events, url = "feed://example.test")
      events.await() { case Online(_) => }
      events.await() { case s: Snapshot => s }
      // A failed look-up is a connection failure like any other.
      val missing = new Events
      // A separate client and listener, so the failure is not mixed with the first connection's
      // events.
      subscribe(client(missing), missing, url = "feed://missing.example.test")
      assertTrue(missing.await() { case Disconnected(message) => message }.head.contains("Error while resolving"))
    } finally {
      // Cleared even on failure, so other tests do not use a DNS server that is gone.
      System.clearProperty("java.naming.provider.url")
      dnsmasq.destroy()
    }
  }
}

object FeedClientTest {

  /**
   * Keeps only the snapshot fields the tests check; option and bond data are dropped.
   */
  case class Snapshot(status: FeedStatus, quote: Option[Quote], lastTrade: Option[Trade], auxData: AuxData)

  /**
   * Callback arguments are turned into values so they can sit in the event list and be matched in
   * await.
   */
  case object Cancelled

  case class ThrottlingStarted(timestamp: Long)

  case class ThrottlingStopped(start: Long, end: Long, skippedQuotes: Int)

  /**
   * One quote side as the file writes it: price@size levels joined by commas, or "-" when empty.
   * toPlainString avoids exponents, so 1.2E+3 renders as 1200.
   */
  private def render(side: Side): String =
    if (side.levels.isEmpty) "-" else side.levels.map(l => s"${l.price.toPlainString}@${l.size.toPlainString}").mkString(",")

  private def flag(value: Boolean) = if (value) "1" else "0"

  /** As the file writes them, from the SCHEDULE field on. */
  private def render(quote: Quote): String = s"${flag(quote.matchesSchedule)} ${render(quote.bid)} ${render(quote.ask)}"

  /**
   * The side prints as its name without "Trade", upper-cased: TradeBuy becomes BUY, and no side
   * gives "-".
   */
  private def render(trade: Trade): String =
    s"${flag(trade.matchesSchedule)} ${trade.price.toPlainString} ${trade.size.toPlainString} ${trade.side.fold("-")(_.toString.stripPrefix("Trade").toUpperCase)}"

  /** Records what both listeners are told, in order. */
  class Events extends FeedClient.Listener with ConnectionListener {
    /**
     * Written by client callback threads and read by the test thread, so every access locks it.
     */
    private val events = mutable.Buffer.empty[Any]

    private def add(event: Any): Unit = events.synchronized(events += event)

    /**
     * A copy taken under the lock, so callers can read it while events keep arriving.
     */
    def all: Seq[Any] = events.synchronized(events.toVector)

    def size: Int = all.size

    /** Waits up to 5s for n events from index `since` on that pf takes; returns them all. */
    def await[T](n: Int = 1, since: Int = 0)(pf: PartialFunction[Any, T]): Seq[T] = {
      val deadline = System.currentTimeMillis() + 5000
      // Recomputed on each poll from a fresh copy of the events.
      def found = all.drop(since).collect(pf)
      while (found.size < n && System.currentTimeMillis() < deadline) Thread.sleep(10)
      // On timeout it fails with everything seen from since on. It returns all matches, which can
      // be more than n.
      assertTrue(s"expected $n more events, got ${all.drop(since)}", found.size >= n)
      found
    }

    override def snapshotReceived(feedStatus: FeedStatus, quote: Option[Quote], lastTrade: Option[Trade], auxData: AuxData,
                                  optionData: Option[OptionData], bondData: Option[BondData]): Unit =
      add(Snapshot(feedStatus, quote, lastTrade, auxData))

    override def statusChanged(feedStatus: FeedStatus): Unit = add(feedStatus)

    override def quoteReceived(quote: Quote): Unit = add(quote)

    override def tradeReceived(trade: Trade): Unit = add(trade)

    override def subscriptionCancelled(): Unit = add(Cancelled)

    /**
     * Only the state is kept; the address is dropped.
     */
    override def connectionStateChanged(address: String, state: ConnectionListener.ConnectionState): Unit = add(state)

    override def throttlingStarted(address: String, timestamp: Long): Unit = add(ThrottlingStarted(timestamp))

    override def throttlingStopped(address: String, startTimestamp: Long, endTimestamp: Long, skippedQuotes: Int): Unit =
      add(ThrottlingStopped(startTimestamp, endTimestamp, skippedQuotes))
  }
}

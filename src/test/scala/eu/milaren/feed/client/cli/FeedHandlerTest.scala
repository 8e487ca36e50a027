/*
 * Runs FeedHandler on its own thread against a local gateway stub, feeding JSON command lines
 * through a pipe and queuing each output line. Tests send commands and then pull events with next.
 * next skips unrelated events but fails on an error it was not asked for, and quote and trade
 * fields are compared with the data file. Each test gets a fresh stub, pipe and handler. tearDown
 * closes the input, which ends the program, and then stops the stub.
 */
package eu.milaren.feed.client.cli

import java.io.{ByteArrayOutputStream, OutputStream, PipedInputStream, PipedOutputStream, PrintStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.NANOSECONDS

import eu.milaren.gateway.client.commons.cli.JsonHelpers._
import eu.milaren.stubs.{FeedData, FeedGatewayStub}
import org.junit.Assert._
import org.junit.{After, Before, Test}
import spray.json._

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.util.Try

/** The pipe client as a user drives it: JSON commands on its standard input, events read from its standard output. */
class FeedHandlerTest {
  private val dataFile = Paths.get("stubs/feed-data.txt")
  private val stub = new FeedGatewayStub(FeedData.read(dataFile), 10.millis)
  /**
   * The stub starts as the test instance is built, and the url carries the port it chose.
   */
  private val url = s"feed://127.0.0.1:${stub.start(0)}"
  private val commands = new PipedOutputStream
  /**
   * Each complete output line of the handler, in order.
   */
  private val lines = new LinkedBlockingQueue[String]
  private var program: Thread = _

  @Before def setUp(): Unit = {
    // The real streams, put back as soon as the handler is built.
    val (stdin, stdout) = (System.in, System.out)
    System.setIn(new PipedInputStream(commands))
    // Splits output bytes into lines at "\n" and queues each as UTF-8. A last line without a
    // newline is never queued.
    System.setOut(new PrintStream(new OutputStream {
      private val line = new ByteArrayOutputStream
      override def write(b: Int): Unit =
        if (b == '\n') { lines.put(line.toString("UTF-8")); line.reset() } else line.write(b)
    }, true, "UTF-8"))
    // The pipe takes the standard streams when it is made.
    val handler = try new FeedHandler finally { System.setIn(stdin); System.setOut(stdout) }
    // handler.join runs on its own thread, so the test thread stays free to send commands and read
    // events.
    program = new Thread(() => handler.join())
    program.start()
  }

  @After def tearDown(): Unit = {
    // Closing the input lets the program finish. Try keeps a failing close from skipping the join
    // and the stub's stop.
    Try(commands.close())
    // Waits at most 5 s, so a handler that hangs cannot block the run.
    program.join(5000)
    stub.stop()
  }

  private def send(command: String): Unit = {
    commands.write((command + "\n").getBytes(UTF_8))
    // Flushing wakes a reader blocked on the pipe.
    commands.flush()
  }

  private def subscribe(id: String, instrument: String, fields: String = ""): Unit =
    // fields, when given, must start with a comma, since it is spliced in after subscriptionId.
    send(s"""{"command":"subscribe","url":"$url","instrument":"$instrument","subscriptionId":"$id"$fields}""")

  /** The next event of this name, skipping others; an error event fails the test unless awaited. */
  private def next(name: String): JsObject = {
    val deadline = System.nanoTime() + 5.seconds.toNanos
    while (true) {
      // Waits only for what is left of the 5 s, so the limit covers all the skipped lines
      // together.
      val line = lines.poll(deadline - System.nanoTime(), NANOSECONDS)
      if (line == null) throw new AssertionError(s"no $name event within 5 s")
      val event = Try(line.parseJson.asJsObject).getOrElse(throw new AssertionError(s"not a JSON event: $line"))
      val got = event.value("event").string
      if (got == name) return event
      if (got == "error") throw new AssertionError(s"unexpected $event")
    }
    // The loop only ends by return or throw; this line gives the method its JsObject type.
    throw new IllegalStateException
  }

  private def assertError(message: String): Unit = assertEquals(message, next("error").value("message").string)

  /** The file's lines of one kind and instrument, from the SCHEDULE field on. */
  private def fileLines(kind: String, instrument: String): Seq[String] =
    Files.readAllLines(dataFile).asScala.map(_.trim.split("\\s+")).collect {
      case fields if fields(0) == kind && fields.length > 2 && fields(1) == instrument => fields.drop(2).mkString(" ")
    }

  private def flag(value: JsValue) = if (value.boolean) "1" else "0"

  private def side(value: JsValue): String = value.asJsObject.value("levels") match {
    // Levels print as price@size joined by commas, as in the file; anything else, such as an empty
    // array, gives "-".
    case JsArray(levels) if levels.nonEmpty => levels.map(_.asJsObject).map(l => s"${l.value("price")}@${l.value("size")}").mkString(",")
    case _ => "-"
  }

  private def quoteLine(quote: JsValue): String = {
    val q = quote.asJsObject
    s"${flag(q.value("matchesSchedule"))} ${side(q.value("bid"))} ${side(q.value("ask"))}"
  }

  private def tradeLine(trade: JsValue): String = {
    val t = trade.asJsObject
    // A JSON null side maps to "-", as the file writes it.
    val tradeSide = Map[JsValue, String](JsString("TradeBuy") -> "BUY", JsString("TradeSell") -> "SELL", JsNull -> "-")
    s"${flag(t.value("matchesSchedule"))} ${t.value("price")} ${t.value("size")} ${tradeSide(t.value("side"))}"
  }

  @Test def subscriptionGivesSnapshotThenUpdatesOfTheFileUntilUnsubscribed(): Unit = {
    val (quotes, trades) = (fileLines("quote", "ES-2412"), fileLines("trade", "ES-2412"))
    // Unfiltered, so the snapshot holds the file's last quote and trade even when they are off schedule.
    subscribe("es", "ES-2412", ""","quoteLevel":"market_depth","filterBySchedule":false""")
    // The first awaited event is the connection coming up, with exactly these three fields.
    assertEquals(JsObject("event" -> "connection_state", "state" -> "connected", "url" -> url), next("connection_state"))
    val snapshot = next("snapshot")
    assertEquals(JsString("es"), snapshot.value("subscriptionId"))
    assertTrue(snapshot.toString, quotes.contains(quoteLine(snapshot.value("quote"))))
    assertTrue(snapshot.toString, trades.contains(tradeLine(snapshot.value("lastTrade"))))
    // Only membership in the file is checked here, not the order of lines.
    for (_ <- 1 to 3) {
      val quote = next("quote")
      assertTrue(quote.toString, quotes.contains(quoteLine(quote)) && quote.value("subscriptionId") == JsString("es"))
    }
    for (_ <- 1 to 2) {
      val trade = next("trade")
      assertTrue(trade.toString, trades.contains(tradeLine(trade)) && trade.value("subscriptionId") == JsString("es"))
    }
    send("""{"command":"unsubscribe","subscriptionId":"es"}""")
    assertEquals(JsObject("event" -> "subscription_cancel", "subscriptionId" -> "es"), next("subscription_cancel"))
    // Closing the input must end the program within 5 s.
    commands.close()
    program.join(5000)
    assertFalse("the program ends when its input ends", program.isAlive)
  }

  @Test def secondSubscriptionWithTheSameIdIsAnError(): Unit = {
    subscribe("es", "ES-2412")
    next("snapshot")
    subscribe("es", "EURUSD")
    assertError("Subscription es already exists")
  }

  @Test def badQuoteLevelIsAnError(): Unit = {
    // "top" is not one of the accepted levels.
    subscribe("es", "ES-2412", ""","quoteLevel":"top"""")
    assertError("Invalid quote_level, expecting one of best_price|best_price_size|market_depth|none")
  }

  @Test def unsubscribeOfAnUnknownIdIsAnError(): Unit = {
    send("""{"command":"unsubscribe","subscriptionId":"nobody"}""")
    assertError("Unknown subscription nobody")
  }

  @Test def badLinesAreReportedAndReadingGoesOn(): Unit = {
    send("not json")
    // Reading goes on after a bad line: the next commands still get their own errors.
    assertTrue(next("error").value("message").string.startsWith("Unexpected character"))
    send("""{"command":"resubscribe"}""")
    assertError("Unknown command resubscribe")
    send("""{"command":"unsubscribe"}""")
    assertError("Missing field subscriptionId")
  }

  @Test def oneshotGivesTheSnapshotThenFreesItsId(): Unit = {
    // Running twice shows the id is free again. A leftover id would bring an "already exists"
    // error, which next turns into a failure.
    for (_ <- 1 to 2) {
      subscribe("one", "EURUSD", ""","quoteLevel":"best_price","oneshot":true""")
      assertEquals(JsString("one"), next("snapshot").value("subscriptionId"))
      assertEquals(JsObject("event" -> "feed_status", "status" -> "subscription_failed", "message" -> "Snapshot only",
        "subscriptionId" -> "one"), next("feed_status"))
      next("subscription_cancel")
    }
  }

  @Test def forcedThrottlingStartsAndEndsWithSkippedQuotes(): Unit = {
    subscribe("eur", "EURUSD", ""","quoteLevel":"market_depth"""")
    next("quote")
    send(s"""{"command":"toggle_forced_throttling","url":"$url","enabled":true}""")
    val start = next("throttle_start")
    assertEquals(JsString(url), start.value("url"))
    // While throttled, quotes pile up to be skipped.
    Thread.sleep(300)
    send(s"""{"command":"toggle_forced_throttling","url":"$url","enabled":false}""")
    val end = next("throttle_end")
    // The end event repeats the start time of the throttling it ends.
    assertEquals(start.value("startTime"), end.value("startTime"))
    assertTrue(end.toString, end.value("skippedQuotes").asInstanceOf[JsNumber].value > 0)
  }
}

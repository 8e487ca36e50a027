package eu.milaren.feed.client.swing

import java.awt.event.{KeyEvent, MouseEvent}
import java.awt.image.BufferedImage
import java.awt.{Component, Container, Frame, GraphicsEnvironment, Window}
import java.nio.file.Files
import javax.swing._
import javax.swing.event.TableModelListener

import ch.qos.logback.classic.LoggerContext
import com.typesafe.config.ConfigFactory
import com.velnelio.charts.splitcharts.BasicPlot
import eu.milaren.feed.Client
import eu.milaren.gateway.client.commons.ClientEnvironment
import eu.milaren.stubs.{FeedData, FeedGatewayStub, MonitorStandIn}
import org.jdesktop.swingx.{JXMultiSplitPane, JXTable}
import org.junit.Assert._
import org.junit.{AfterClass, Assume, BeforeClass, Test}
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.concurrent.duration._

/** The Swing client as Client.main starts it, driven through its own components against the feed stand-in. */
class SwingClientTest {

  import SwingClientTest._

  @Test def subscriptionFillsItsRowFromTheStandIn(): Unit = {
    subscribe("A, B")
    // Columns 5 to 7 hold best bid, best ask and last trade price, so A's script lines give 10.5,
    // 10.7 and 10.6, and B's give 20.5, 20.9 and 20.6.
    for ((symbol, prices) <- Seq("A" -> Seq("10.5", "10.7", "10.6"), "B" -> Seq("20.5", "20.9", "20.6"))) {
      val row = eventually(s"row $symbol filled")(rowOf(symbol).filter(table.getValueAt(_, 7) != null))
      onEdt {
        assertEquals(Seq(s"feed://127.0.0.1:$port", "MD+ODA+T+AD+BD", "Online"), Seq(0, 2, 3).map(table.getValueAt(row, _)))
        assertNotNull(table.getValueAt(row, 4))
        assertEquals(prices, (5 to 7).map(table.getValueAt(row, _).asInstanceOf[java.math.BigDecimal].toPlainString))
      }
    }
  }

  @Test def rowFollowsStatusChangesWithoutData(): Unit = {
    // The Status each update of E's row shows; E has status lines only.
    val shown = mutable.Set.empty[AnyRef]
    val listener: TableModelListener = e =>
      // The event carries a model row, so E's view row is converted before comparing. The Status
      // cell is recorded on each update to that row.
      for (row <- rowOf("E") if e.getFirstRow == table.convertRowIndexToModel(row)) shown += table.getValueAt(row, 3)
    onEdt(table.getModel.addTableModelListener(listener))
    subscribe("E")
    eventually("E shown offline and online")(Some(shown).filter(s => s("No feed") && s("Online")))
    onEdt(table.getModel.removeTableModelListener(listener))
  }

  @Test def dialogRejectsIncompleteInput(): Unit = {
    val dialog = openDialog()
    // Fills the dialog and, when nothing is wanted, chooses no market depth and unticks the other
    // kinds. It then clicks Subscribe and returns the text of the modal validation error. The
    // error is disposed first, so the next attempt starts from the same open dialog.
    def attempt(server: String, symbols: String, nothing: Boolean): String = {
      onEdt {
        fill(dialog, server, symbols)
        if (nothing) {
          button(dialog, "None").setSelected(true)
          Seq("Trades", "Aux. data", "Bond data").foreach(button(dialog, _).setSelected(false))
        }
      }
      // Posted with later because the error dialog is modal and would keep onEdt blocked until it
      // closed.
      later(button(dialog, "Subscribe").doClick())
      val error = eventually("validation error")(Window.getWindows.collectFirst {
        case d: JDialog if d.isShowing && d.getTitle.trim == "Validation error" => d
      })
      onEdt {
        error.dispose()
        components(error).collectFirst { case pane: JOptionPane => pane.getMessage.toString }.get
      }
    }
    // With both fields empty the symbols message comes back, so symbols are checked before the
    // server.
    assertEquals("Symbols not defined", attempt("", "", nothing = false))
    assertEquals("Server not defined", attempt("", "A", nothing = false))
    assertEquals("Can't subscribe to nothing", attempt(s"127.0.0.1:$port", "A", nothing = true))
    onEdt(button(dialog, "Cancel").doClick())
    assertFalse(onEdt(dialog.isShowing))
  }

  @Test def removingRowsCancelsTheirSubscriptions(): Unit = {
    subscribe("C, D")
    Seq("C", "D").foreach(symbol => eventually(s"row $symbol online")(rowOf(symbol).filter(table.getValueAt(_, 3) == "Online")))
    // This is the gateway's subscription counter, named after the host with dashes for dots plus
    // the port. It must drop by two once both rows are gone.
    val subscriptions = ClientEnvironment.metrics.counter(s"feed-client.gateways.127-0-0-1-$port.market-data.subscriptions")
    val before = subscriptions.getCount
    onEdt {
      select("C")
      button(main, "-").doClick()
      select("D")
      table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED))
      assertEquals(None, rowOf("C").orElse(rowOf("D")))
    }
    // The counter is polled because it may fall only after the rows have disappeared.
    eventually("subscriptions cancelled")(Some(()).filter(_ => subscriptions.getCount == before - 2))
  }

  @Test def subscriptionWindowShowsQuoteTradeAndAuxData(): Unit = {
    subscribe("A")
    val row = eventually("row A filled")(rowOf("A").filter(table.getValueAt(_, 7) != null))
    onEdt {
      val cell = table.getCellRect(row, 1, true)
      // A double click, click count 2, on the symbol cell opens the subscription window.
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 1, cell.y + 1, 2, false, MouseEvent.BUTTON1))
    }
    val window = eventually("subscription window")(Window.getWindows.collectFirst { case w: SubscriptionWindow if w.isShowing => w })
    // Status; bid and ask tables; trade price and size; aux limits, open interest, closes and volume.
    val expected = Seq("Feed online (schedule active)", "10.5", "10.4", "10.7", "10.6", "4", "9.00", "12.00", "500", "10.20", "10.30", "1500")
    // Each expected text must appear somewhere among the window's labels and table cells; where it
    // appears is not checked.
    eventually("values shown")(Some(texts(window)).filter(shown => expected.forall(shown.contains)))
    // The quote plot draws bid and ask, the trade plot the trades, and the whole window paints.
    val plots = onEdt(components(window).collect { case plot: BasicPlot => plot })
    eventually("prices charted")(Some(plots).filter(p => p.size == 2 && p.forall(_.getDisplayedPointsCount > 0)))
    // The two plots share the window by their weights.
    assertTrue(onEdt(components(window).collectFirst { case pane: JXMultiSplitPane => pane.getMultiSplitLayout.getLayoutByWeight }.get))
    // Paints the whole root pane into an off-screen image, so a painting exception fails the test.
    onEdt(window.getRootPane.paint(new BufferedImage(window.getWidth, window.getHeight, BufferedImage.TYPE_INT_RGB).getGraphics))
    onEdt(window.destroy())
    assertFalse(onEdt(window.isShowing))
  }

  @Test def logQuotesWritesQuotesToTheLogTab(): Unit = {
    subscribe("A")
    val log = onEdt(components(main).collectFirst { case area: JTextArea => area }.get)
    def quoteLines = onEdt(log.getText.split("\n").count(_.contains(s"A @ 127.0.0.1:$port quote")))
    eventually("connection state logged")(Some(()).filter(_ => onEdt(log.getText).contains("Connection state changed")))
    assertEquals(0, quoteLines)
    onEdt(button(main, "Log quotes").doClick())
    eventually("quote logged")(Some(quoteLines).filter(_ > 0))
    onEdt(button(main, "Log quotes").doClick())
    val logged = quoteLines
    // Quotes keep coming, so a count unchanged after 200 ms shows that the second click turned
    // quote logging off.
    Thread.sleep(200)
    assertEquals(logged, quoteLines)
  }
}

object SwingClientTest {
  /** A's and B's books change sizes only, so prices stay put while quotes keep coming. */
  private val data =
    """quote A 1 10.5@3,10.4@7 10.7@2
      |trade A 1 10.6 4 BUY
      |aux   A 9.00 12.00 500 10.20 10.30 1500
      |quote A 1 10.5@5,10.4@7 10.7@2
      |quote B 1 20.5@1 20.9@1
      |trade B 1 20.6 1 SELL
      |quote B 1 20.5@2 20.9@1
      |quote C 1 1@1 2@1
      |quote D 1 1@1 2@1
      |status E 0 1 Closed
      |status E 1 1
      |""".stripMargin

  private var monitor: MonitorStandIn = _
  private var feed: FeedGatewayStub = _
  private var port = 0
  private var main: MainWindow = _
  private var table: JXTable = _

  /**
   * The monitor URL goes into the system properties, and ConfigFactory's caches are cleared so
   * that configuration loaded afterwards, the client's included, sees it.
   */
  @BeforeClass def start(): Unit = {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless)
    monitor = new MonitorStandIn(0)
    System.setProperty("milaren.monitor.url", s"http://127.0.0.1:${monitor.port}/")
    ConfigFactory.invalidateCaches()
    val file = Files.createTempFile("swing-client", ".txt")
    Files.write(file, data.getBytes)
    feed = new FeedGatewayStub(FeedData.read(file), 20.millis)
    port = feed.start(0)
    Files.delete(file)
    // Client.main returns after starting the GUI, and its main window is found by polling the open
    // frames.
    Client.main(Array())
    main = eventually("main window")(Frame.getFrames.collectFirst { case w: MainWindow if w.isShowing => w })
    table = onEdt(components(main).collectFirst { case t: JXTable => t }.get)
  }

  @AfterClass def stop(): Unit = {
    // main is null when start was skipped or failed early; only then are the windows and log
    // appenders left alone.
    if (main != null) {
      // Disposing, unlike closing, leaves EXIT_ON_CLOSE out of it.
      onEdt(Window.getWindows.foreach(_.dispose()))
      LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext].getLogger("eu.milaren.feed").detachAndStopAllAppenders()
    }
    if (feed != null) feed.stop()
    if (monitor != null) monitor.stop()
  }

  /**
   * Runs f directly when already on the event dispatch thread, where invokeAndWait would throw.
   * Otherwise invokeAndWait blocks until f has run, and the result comes back through the local
   * variable. An exception from f reaches the caller wrapped in InvocationTargetException.
   */
  private def onEdt[T](f: => T): T = if (SwingUtilities.isEventDispatchThread) f else {
    var result: Option[T] = None
    SwingUtilities.invokeAndWait(() => result = Some(f))
    result.get
  }

  /** For actions that open a modal dialog and so return only once it closes. */
  private def later(f: => Unit): Unit = SwingUtilities.invokeLater(() => f)

  /**
   * Evaluates f at once and then every 20 ms, each time on the event dispatch thread, until it
   * gives Some or 10 seconds pass. It then fails with an AssertionError naming what was awaited.
   */
  private def eventually[T](what: String)(f: => Option[T]): T = {
    val deadline = System.nanoTime() + 10.seconds.toNanos
    var result = onEdt(f)
    while (result.isEmpty && System.nanoTime() < deadline) {
      Thread.sleep(20)
      result = onEdt(f)
    }
    result.getOrElse(throw new AssertionError(s"Timed out waiting for $what"))
  }

  /**
   * Depth-first with the root first, so collectFirst finds the first match in component order.
   */
  private def components(c: Component): Seq[Component] = c +: (c match {
    case container: Container => container.getComponents.toSeq.flatMap(components)
    case _ => Nil
  })

  /** The first button, check box or radio button with this text. */
  private def button(root: Component, text: String): AbstractButton =
    components(root).collectFirst { case b: AbstractButton if b.getText == text => b }.get

  /**
   * Table cells go through String.valueOf, so a null cell shows up as the text null.
   */
  private def texts(root: Component): Seq[String] = components(root).flatMap {
    case label: JLabel => Seq(label.getText)
    case t: JTable => for (r <- 0 until t.getRowCount; c <- 0 until t.getColumnCount) yield String.valueOf(t.getValueAt(r, c))
    case _ => Nil
  }

  /**
   * Searches view rows by the symbol column and gives the first match.
   */
  private def rowOf(symbol: String): Option[Int] = (0 until table.getRowCount).find(table.getValueAt(_, 1) == symbol)

  private def select(symbol: String): Unit = {
    val row = rowOf(symbol).get
    table.setRowSelectionInterval(row, row)
  }

  private def fill(dialog: NewSubscriptionDialog, server: String, symbols: String): Unit = {
    // The pattern needs exactly two text fields, server then symbols in component order; any other
    // count throws a MatchError.
    val Seq(serverField, symbolsField) = components(dialog).collect { case field: JTextField => field }
    serverField.setText(server)
    symbolsField.setText(symbols)
  }

  private def openDialog(): NewSubscriptionDialog = {
    later(button(main, "+").doClick())
    eventually("new subscription dialog")(Window.getWindows.collectFirst { case d: NewSubscriptionDialog if d.isShowing => d })
  }

  /** Through the dialog, as a user would: a bare host:port and every data kind. */
  private def subscribe(symbols: String): Unit = {
    val dialog = openDialog()
    onEdt {
      fill(dialog, s"127.0.0.1:$port", symbols)
      Seq("Market depth", "Trades", "Aux. data", "Bond data").foreach(button(dialog, _).setSelected(true))
    }
    later(button(dialog, "Subscribe").doClick())
    eventually("dialog closed")(Some(()).filterNot(_ => dialog.isShowing))
  }
}

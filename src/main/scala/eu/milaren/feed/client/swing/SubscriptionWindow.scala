/*
 * Shows the live state of one market data subscription in a Swing window. It has a status line and
 * a section for each data kind (quotes, trades, aux data, option data, bond data) that the
 * subscription's info turns on. The subscription pushes data in through the public *Received
 * methods and statusUpdated. Each of these rewrites its labels or tables and records the event
 * timestamp. A half-second timer keeps re-rendering those timestamps so their relative age stays
 * current. Best bid, best ask and trade prices also go to a realtime chart through a small
 * in-memory DataSource. Escape, the close button and destroy all end in the same teardown.
 */
package eu.milaren.feed.client.swing

import com.velnelio.charts.datasource.{RealtimeListener, DataSourceCallback, DataSource}
import javax.swing.table.AbstractTableModel
import javax.swing._
import com.velnelio.charts.{ChartManager, LegendPosition, ChartManagerFactory}
import org.joda.time.{DateTime, Duration}
import java.awt.{Dimension, Color}
import java.awt.event.{ActionEvent, ActionListener, KeyEvent, WindowEvent, WindowAdapter}
import com.velnelio.commons.utils.text.PrettyPrinting.PP
import eu.milaren.feed.Util
import eu.milaren.feed.Util._
import eu.milaren.feed.client.FeedStatus._
import java.math.BigDecimal
import net.java.dev.designgridlayout.DesignGridLayout
import org.jdesktop.swingx.JXTable
import eu.milaren.feed.client._
import org.joda.time.{Interval, Period}
import info.monitorenter.gui.chart.TracePoint2D

/**
 * The constructor body runs in order: fields and the chart pair, the close listener, the layout
 * block, then pack, show and timer start. The chart pair must exist before the layout block adds
 * chartPanel's component.
 */
class SubscriptionWindow(parent: Subscription) extends JFrame {
  /**
   * One side of the book as a table, one row per level. The visible height is fixed at
   * construction from the subscription's quote level, not from how many rows arrive.
   */
  private class PriceDataTable extends JXTable {
    /**
     * Holds only the latest list of levels. update replaces it wholesale, and fireTableDataChanged
     * makes the table re-read both the row count and every cell.
     */
    private object model extends AbstractTableModel {
      private val columnNames = Array[String]("Price","Size","QuoteId")
      private var data:Seq[Level] = Seq.empty

      /**
       * Every cell is rendered as text via pp. A level with no quoteId shows "N/A". Only column
       * indexes 0 to 2 are matched, which fits the three column names.
       */
      def getValueAt(rowIndex: Int, columnIndex: Int):AnyRef = {
        val level = data(rowIndex)
        columnIndex match {
          case 0 => pp"${level.price}"
          case 1 => pp"${level.size}"
          case 2 => pp"${level.quoteId.getOrElse("N/A")}"
        }
      }

      def getColumnCount(): Int = columnNames.length

      def getRowCount(): Int = data.size

      def update(items:Seq[Level]) {
        data = items
        fireTableDataChanged()
      }

      override def getColumnName(column:Int) = columnNames(column)
    }

    def update(side:Side) {
      model.update(side.levels)
    }

    // The model is installed before the sizing block below, so the table is already set up when
    // its preferred size and row height are read.
    setModel(model)

    {
      val ps = this.getPreferredSize
      // Best-price levels get a one-row viewport and MarketDepth gets four. With a row height of
      // 16, MarketDepth gives a viewport 4 × 16 = 64 pixels high, while the width keeps the
      // table's preferred width.
      val rowCount = parent.info.quoteLevel match {
        case QuoteLevel.Disabled | QuoteLevel.BestPrice | QuoteLevel.BestPriceSize => 1
        case QuoteLevel.MarketDepth => 4
      }
      setPreferredScrollableViewportSize(new Dimension(ps.width,rowCount * this.getRowHeight))
    }
  }

  /**
   * These flags are fixed when the window is built. Each one decides whether its section is laid
   * out and whether its handler does anything at all.
   */
  private val quotesEnabled = parent.info.quoteLevel != QuoteLevel.Disabled
  private val tradesEnabled = parent.info.trades
  private val auxDataEnabled = parent.info.auxData
  private val optionDataLevel = parent.info.optionDataLevel
  private val bondEnabled = parent.info.bondData

  private val statusLabel = new JLabel

  /**
   * Stays None until the first quote arrives. refreshTimestamp skips None, so the "---"
   * placeholder stays until then.
   */
  private var lastQuoteTimestamp:Option[Long] = Option.empty
  private val lastQuoteTime = new JLabel("---")
  private val lastQuoteProviderTime = new JLabel(pp"$None")
  private val bidTable = new PriceDataTable()
  private val askTable = new PriceDataTable()
  private val bidYieldLabel = new JLabel(pp"$None")
  private val askYieldLabel = new JLabel(pp"$None")

  private var lastTradeTimestamp:Option[Long] = Option.empty
  private val lastTradeTime = new JLabel("---")
  private val lastTradeProviderTime = new JLabel(pp"$None")
  private val lastTradePrice = new JLabel("---")
  private val lastTradeSize = new JLabel("---")
  private val dailyVolumeTrades = new JLabel(pp"$None")
  private val lastTradeSide = new JLabel(pp"$None")
  private val lastTradeId = new JLabel(pp"$None")

  private var auxDataTimestamp:Option[Long] = Option.empty
  private val auxDataTime = new JLabel("---")
  private val dailyVolumeAux = new JLabel(pp"$None")
  private val limitLow = new JLabel(pp"$None")
  private val limitHigh = new JLabel(pp"$None")
  private val openInterest = new JLabel(pp"$None")
  private val lastSessionClose = new JLabel(pp"$None")
  private val sessionOpen = new JLabel(pp"$None")

  private var lastOptionDataTimestamp:Option[Long] = Option.empty
  private val lastOptionDataTime = new JLabel("---")
  private val lastOptionDataProviderTime = new JLabel(pp"$None")
  private val impliedVolatility = new JLabel(pp"$None")
  private val theoreticalPrice = new JLabel(pp"$None")
  private val delta = new JLabel(pp"$None")
  private val vega = new JLabel(pp"$None")
  private val theta = new JLabel(pp"$None")
  private val gamma = new JLabel(pp"$None")
  private val impliedForwardPrice = new JLabel(pp"$None")
  private val riskFreeRate = new JLabel(pp"$None")
  private val volatilityIndex = new JLabel(pp"$None")
  private val rho = new JLabel(pp"$None")

  private var bondDataTimestamp:Option[Long] = Option.empty
  private val bondDataTime = new JLabel("---")
  private val bondDataProviderTimestamp = new JLabel(pp"$None")
  private val dirtyPrice = new JLabel(pp"$None")
  private val nextCouponDate = new JLabel(pp"$None")
  private val couponPaymentAmount = new JLabel(pp"$None")
  private val accruedInterest = new JLabel(pp"$None")
  private val bondBidYield = new JLabel(pp"$None")
  private val bondAskYield = new JLabel(pp"$None")

  import SubscriptionWindow.ChartListener
  /**
   * Builds a chart whose initial window spans the five minutes ending now, and returns it paired
   * with the data source that the handlers push prices into. quotePlot and tradePlot are null when
   * their feature is off, and each is used only under the same flag.
   */
  private val (chartPanel: ChartManager, chartDatasource: ChartListener) = {
    val duration: Duration = new Duration(5 * 60 * 1000)
    val panel = ChartManagerFactory.createBasicChartPanel(new DateTime().minus(duration),
                                                          duration)

    val quotePlot = if (quotesEnabled) panel.createPlot() else null
    val tradePlot = if (tradesEnabled) panel.createPlot() else null

    // Pushes received prices to the realtime chart traces registered per parameter
    val ds = new DataSource with ChartListener {
      // Listeners are kept per parameter name ("bid", "ask", "trades"). The default empty set lets
      // add and remove work for a name not yet seen. Removing the last listener leaves an empty
      // set under that name.
      private var listeners = Map.empty[String,Set[RealtimeListener]].withDefaultValue(Set.empty[RealtimeListener])

      def getMinPriceIncrement: java.lang.Double = 0.000001

      def addRealtimeListener(parameterName: String, listener: RealtimeListener) {
        listeners = listeners+(parameterName -> (listeners(parameterName)+listener))
      }

      def removeRealtimeListener(parameterName: String, listener: RealtimeListener) {
        listeners = listeners+(parameterName -> (listeners(parameterName)-listener))
      }

      // Reports an empty interval at the current time as the preferred range.
      def getPreferredInterval(parameterName: String) = {
        val now = new DateTime()
        new Interval(now, now)
      }

      // Always answers with no points, so the chart never loads history and shows only points
      // pushed live through addBid, addAsk and addTrade.
      def requestData(parameterName: String, requestedInterval: Interval, callback: DataSourceCallback) {
        callback.newData(parameterName,
                         requestedInterval,
                         java.util.Collections.emptyIterator(),
                         new Interval(requestedInterval.getEnd(), requestedInterval.getEnd()))
      }

      // Uses get, not the default, so nothing happens when no listener has registered for "bid".
      // The price is converted to a double for the chart point, with the timestamp as x.
      def addBid(value: BigDecimal, timestamp: Long) {
        for (listeners <- listeners.get("bid"); listener <- listeners) {
          listener.pointAdded(new TracePoint2D(timestamp,value.doubleValue()))
        }
      }

      def addAsk(value: BigDecimal, timestamp: Long) {
        for (listeners <- listeners.get("ask"); listener <- listeners) {
          listener.pointAdded(new TracePoint2D(timestamp,value.doubleValue()))
        }
      }

      def addTrade(value: BigDecimal, timestamp: Long) {
        for (listeners <- listeners.get("trades"); listener <- listeners) {
          listener.pointAdded(new TracePoint2D(timestamp,value.doubleValue()))
        }
      }
    }

    if (quotesEnabled) {
      quotePlot.addTrace(quotePlot.createTrace("Bid",ds,"bid",Color.BLUE,LegendPosition.LEFT))
      quotePlot.addTrace(quotePlot.createTrace("Ask",ds,"ask",Color.RED,LegendPosition.LEFT))
    }

    if (tradesEnabled) {
      tradePlot.addTrace(tradePlot.createTrace("Trade",ds,"trades",new Color(0,100,0),LegendPosition.LEFT))
    }

    panel.setRealtimeMoveDelay(500)
    panel.setRealtimeAllowed(true)
    panel.setRealtimeAutoOnAllowed(true)
    panel.setChartMoveAllowed(false)
    panel.setRealtimeModeEnabled(true)
    panel.setAverageEnabled(false)

    panel.getComponent.setPreferredSize(new Dimension(900, 400))

    // Escape anywhere in the focused window posts WINDOW_CLOSING, so it goes through the same
    // windowClosing teardown as the close button.
    getRootPane.registerKeyboardAction(new ActionListener {
      def actionPerformed(e: ActionEvent) {
        dispatchEvent(new WindowEvent(SubscriptionWindow.this, WindowEvent.WINDOW_CLOSING))
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)

    (panel, ds)
  }

  private val server = parent.info.server
  private val instrument = parent.info.instrument

  /**
   * Fires every 500 ms. It is configured and started only at the end of the constructor, after the
   * window is visible.
   */
  private val timestampTimer = new Timer(500, _ => refreshTimestamps())

  setTitle(s"$instrument @ $server (${parent.info.flagDescription})")
  // Teardown order: destroy the chart, stop the timer, then tell the subscription this window is
  // gone.
  addWindowListener(new WindowAdapter {
    override def windowClosing(e: WindowEvent) {
      chartPanel.destroy()
      timestampTimer.stop()
      parent.windowClosed()
    }
  })

  {
    // Column spans for DesignGridLayout rows: FullWidth is the whole row and HalfWidth is half of
    // it, so two label/value pairs fit side by side.
    val FullWidth = 4
    val HalfWidth = 2

    val contentPanel = new JPanel
    val layout = new DesignGridLayout(contentPanel)
    // The content sits in a scroll pane so the window can scroll when many sections are enabled.
    getContentPane.add(new JScrollPane(contentPanel))

    layout.row().grid(new JLabel("Status:"),FullWidth).add(statusLabel)

    if (quotesEnabled) {
      layout
        .section("Quote")
      layout.row().grid(new JLabel("Timestamp:"),HalfWidth).add(lastQuoteTime)
        .grid(new JLabel("Provider timestamp:"),HalfWidth).add(lastQuoteProviderTime)
      layout.row().grid(new JLabel("Bid yield:"),HalfWidth).add(bidYieldLabel)
        .grid(new JLabel("Ask yield:"),HalfWidth).add(askYieldLabel)
      layout.row().grid(HalfWidth).add(new JScrollPane(bidTable)).grid(HalfWidth).add(new JScrollPane(askTable))
    }

    if (tradesEnabled) {
      layout.section("Trade")
      layout
        .row()
        .grid(new JLabel("Id:")).add(lastTradeId)
        .grid(new JLabel("Timestamp:"), HalfWidth).add(lastTradeTime)
        .grid(new JLabel("Provider timestamp:"),HalfWidth).add(lastTradeProviderTime)
      layout
        .row()
        .grid("Price:").add(lastTradePrice)
        .grid("Size:").add(lastTradeSize)
        .grid("Daily volume:").add(dailyVolumeTrades)
        .grid("Side:").add(lastTradeSide)
        .grid(1).empty()
    }

    if (auxDataEnabled) {
      layout.section("Aux. data")
      layout
        .row()
        .grid(new JLabel("Timestamp:"),HalfWidth).add(auxDataTime)
      layout
        .row()
        .grid("Limit up:").add(limitHigh)
        .grid("Limit down:").add(limitLow)
        .grid("Daily volume:").add(dailyVolumeAux)
        .grid("Open interest:").add(openInterest)
      layout
        .row()
        .grid("Session open:").add(sessionOpen)
        .grid("Session close:").add(lastSessionClose)
        .grid(HalfWidth).empty()
    }

    if (optionDataLevel != OptionDataLevel.Disabled) {
      layout.section("Option data")
      layout
        .row()
        .grid(new JLabel("Timestamp:"),HalfWidth).add(lastOptionDataTime)
        .grid(new JLabel("Provider timestamp:"),HalfWidth).add(lastOptionDataProviderTime)
      layout
        .row()
        .grid("Implied volatility:").add(impliedVolatility)
        .grid("Theoretical price:").add(theoreticalPrice)
        .grid(HalfWidth).empty()
      layout
        .row()
        .grid("Delta:").add(delta)
        .grid("Vega:").add(vega)
        .grid("Theta:").add(theta)
        .grid("Gamma:").add(gamma)
      // The extra row of option values appears only at the All level, matching the fields
      // optionDataReceived fills at that level.
      if (optionDataLevel == OptionDataLevel.All) {
        layout
          .row()
          .grid("Implied forward price:").add(impliedForwardPrice)
          .grid("Risk free rate:").add(riskFreeRate)
          .grid("Volatility index:").add(volatilityIndex)
          .grid("RHO: ").add(rho)
      }
    }

    if (bondEnabled) {
      layout.section("Bond data")
      layout
        .row()
        .grid(new JLabel("Timestamp:"),HalfWidth).add(bondDataTime)
        .grid(new JLabel("Provider timestamp:"),HalfWidth).add(bondDataProviderTimestamp)
      layout
        .row()
        .grid("Dirty price:").add(dirtyPrice)
        .grid("Next coupon date").add(nextCouponDate)
        .grid("Coupon payment amount").add(couponPaymentAmount)
        .grid("Accrued interest").add(accruedInterest)
      layout
        .row()
        .grid(new JLabel("Bid yield:"),HalfWidth).add(bondBidYield)
        .grid(new JLabel("Ask yield:"),HalfWidth).add(bondAskYield)
    }

    // The chart is added only when quotes or trades are on, since only those two feed it.
    if (quotesEnabled || tradesEnabled) {
      layout.row().left().fill().add(chartPanel.getComponent)
    }
  }

  pack()

  // Widens the window to at least 1100 pixels and keeps the packed height. For example, a packed
  // size of 950×700 becomes 1100×700, while 1200×700 stays as it is.
  setSize((getSize().getWidth max 1100).toInt, getSize().getHeight.toInt)

  // A null reference component centres the window on the screen.
  setLocationRelativeTo(null)

  setVisible(true)

  timestampTimer.setCoalesce(true)
  timestampTimer.setRepeats(true)
  timestampTimer.start()

  /**
   * Shows an absolute time plus its distance from now. For a time 3000 ms in the past, delay is
   * -3000, so the text reads the time followed by a 3-second period and "ago". A future time reads
   * "from now".
   */
  private def updateTime(label:JLabel,time:Long) {
    val delay = time - System.currentTimeMillis();
    val dir = if (delay < 0) "ago" else "from now"
    label.setText(pp"${new DateTime(time)} (${new Period(delay.abs)} $dir)")
  }

  /**
   * Text is black when the event matched the schedule and gray when it did not.
   */
  private def updateScheduleInfo(label:JLabel,matchesSchedule:Boolean) {
    label.setForeground(if (matchesSchedule) Color.BLACK else Color.GRAY)
  }

  /**
   * Compares the provider's timestamp with the feed's. For a provider time 200 ms before the feed
   * time, drift is -200, so the label reads "… (200 ms period) behind feed". A missing provider
   * time shows the pp rendering of None.
   */
  private def updateProviderTime(label:JLabel,providerTime:Option[Long],feedTime:Long) {
    providerTime match {
      case None =>
        label.setText(pp"$None")
      case Some(pTime) =>
        val drift = pTime - feedTime
        val dir = if (drift < 0) "behind" else "ahead of"
        label.setText(pp"${new DateTime(pTime)} (${new Period(drift.abs)} $dir feed)")
    }
  }

  /**
   * Re-renders only when the stored timestamp is more than one second away from now. Within that
   * second, the text written by the handler itself is kept.
   */
  private def refreshTimestamp(label:JLabel,timestamp:Option[Long]) {
    for (
      ts <- timestamp
      if math.abs(System.currentTimeMillis() - ts) > 1000
    ) {
      updateTime(label,ts)
    }
  }

  private def refreshTimestamps() {
    refreshTimestamp(lastQuoteTime,lastQuoteTimestamp)
    refreshTimestamp(lastTradeTime,lastTradeTimestamp)
    refreshTimestamp(lastOptionDataTime,lastOptionDataTimestamp)
    refreshTimestamp(auxDataTime,auxDataTimestamp)
    refreshTimestamp(bondDataTime,bondDataTimestamp)
  }

  /**
   * Ignored unless quotes are enabled. The handler updates the labels and both tables, charts the
   * first level of each side as the best price, and shows each side's yield. An empty side clears
   * its table and adds no chart point.
   */
  def quoteReceived(quote:Quote) {
    if (quotesEnabled) {
      updateTime(lastQuoteTime,quote.timestamp)
      updateProviderTime(lastQuoteProviderTime,quote.providerTimestamp,quote.timestamp)
      updateScheduleInfo(lastQuoteTime,quote.matchesSchedule)
      lastQuoteTimestamp = Some(quote.timestamp)
      bidTable.update(quote.bid)
      askTable.update(quote.ask)
      for (bestBid <- quote.bid.levels.headOption) {
        chartDatasource.addBid(bestBid.price,quote.timestamp)
      }
      for (bestAsk <- quote.ask.levels.headOption) {
        chartDatasource.addAsk(bestAsk.price,quote.timestamp)
      }
      bidYieldLabel.setText(pp"${quote.bid.yieldValue}")
      askYieldLabel.setText(pp"${quote.ask.yieldValue}")
    }
  }

  /**
   * Ignored unless trades are enabled. Price and size use toPlainString, so they never appear in
   * exponent notation.
   */
  def tradeReceived(trade:Trade) {
    if (tradesEnabled) {
      updateTime(lastTradeTime,trade.timestamp)
      updateProviderTime(lastTradeProviderTime,trade.providerTimestamp,trade.timestamp)
      updateScheduleInfo(lastTradeTime,trade.matchesSchedule)
      lastTradeTimestamp = Some(trade.timestamp)
      lastTradePrice.setText(trade.price.toPlainString)
      lastTradeSize.setText(trade.size.toPlainString)
      dailyVolumeTrades.setText(pp"${trade.dailyVolume}")
      lastTradeSide.setText(pp"${trade.side}")
      chartDatasource.addTrade(trade.price,trade.timestamp)
      // Daily volume is shown in both the trade and aux sections. Black marks the source that
      // updated last. A trade carrying a volume makes its own label black and the aux one gray.
      if (trade.dailyVolume.isDefined) {
        dailyVolumeTrades.setForeground(Color.BLACK)
        dailyVolumeAux.setForeground(Color.GRAY)
      }
      lastTradeSide.setForeground(if (trade.side.isDefined) Color.BLACK else Color.GRAY)
      lastTradeId.setText(pp"${trade.id}")
    }
  }

  def auxDataReceived(auxData:AuxData,previous:Option[AuxData]) {
    if (auxDataEnabled) {
      updateTime(auxDataTime,auxData.timestamp)
      auxDataTimestamp = Some(auxData.timestamp)
      limitLow.setText(pp"${auxData.limitLow}")
      limitHigh.setText(pp"${auxData.limitHigh}")
      openInterest.setText(pp"${auxData.openInterest}")
      lastSessionClose.setText(pp"${auxData.lastSessionClose}")
      sessionOpen.setText(pp"${auxData.sessionOpen}")
      dailyVolumeAux.setText(pp"${auxData.dailyVolume}")
      // Passes the highlight to the aux volume only when it differs from the previous aux value.
      // For example, previous None and new Some(500) differ, so aux turns black. Two equal values,
      // including both None, leave the colours as they are.
      if (previous.flatMap(_.dailyVolume) != auxData.dailyVolume) {
        dailyVolumeTrades.setForeground(Color.GRAY)
        dailyVolumeAux.setForeground(Color.BLACK)
      }
    }
  }

  /**
   * Renders five decimals plus an optional suffix, and the pp None text when the value is absent.
   * For example, an implied volatility of 0.253 is multiplied by 100 and shown as "25.30000%".
   */
  private def fmtOptDouble(from:Option[Double],suffix:String = "") = from match {
    case None => pp"$None"
    case Some(value) =>
      "%.5f%s".format(value, suffix)
  }

  /**
   * Ignored when option data is Disabled. Greeks are always filled, and the four extra values only
   * at the All level.
   */
  def optionDataReceived(data:OptionData) {
    if (optionDataLevel != OptionDataLevel.Disabled) {
      updateTime(lastOptionDataTime,data.timestamp)
      updateProviderTime(lastOptionDataProviderTime,data.providerTimestamp,data.timestamp)
      updateScheduleInfo(lastOptionDataTime,data.matchesSchedule)
      lastOptionDataTimestamp = Some(data.timestamp)
      impliedVolatility.setText(fmtOptDouble(data.impliedVolatility.map(_ * 100),"%"))
      theoreticalPrice.setText(pp"${data.theoreticalPrice}")
      delta.setText(fmtOptDouble(data.delta))
      vega.setText(fmtOptDouble(data.vega))
      theta.setText(fmtOptDouble(data.theta))
      gamma.setText(fmtOptDouble(data.gamma))
      if (optionDataLevel == OptionDataLevel.All) {
        impliedForwardPrice.setText(fmtOptDouble(data.impliedForwardPrice))
        riskFreeRate.setText(fmtOptDouble(data.riskFreeRate))
        volatilityIndex.setText(fmtOptDouble(data.volatilityIndex))
        rho.setText(fmtOptDouble(data.rho))
      }
    }
  }

  def bondDataReceived(data:BondData) {
    if (bondEnabled) {
      updateTime(bondDataTime,data.timestamp)
      updateProviderTime(bondDataProviderTimestamp,data.providerTimestamp,data.timestamp)
      updateScheduleInfo(bondDataTime,data.matchesSchedule)
      bondDataTimestamp = Some(data.timestamp)
      dirtyPrice.setText(pp"${data.dirtyPrice}")
      // Formats the coupon date with Util.CouponDateFormat. An absent date stays None and renders
      // as pp's None text.
      val nextCouponDateStr = data.nextCouponDate.map(Util.CouponDateFormat.print(_))
      nextCouponDate.setText(pp"$nextCouponDateStr")
      couponPaymentAmount.setText(pp"${data.couponPaymentAmount}")
      accruedInterest.setText(pp"${data.accruedInterest}")
      // When data.yields holds nothing, both bond yield labels keep their previous values instead
      // of being cleared.
      for (y <- data.yields) {
        bondBidYield.setText(pp"${y.bid}")
        bondAskYield.setText(pp"${y.ask}")
      }
    }
  }

  private def scheduleDescription(scheduleActive:Boolean) = if (scheduleActive) "schedule active" else "schedule inactive"

  /**
   * Builds the status text from parent.status. For example, Active with scheduleActive false reads
   * "Feed online (schedule inactive)", and Inactive also appends its reason after the colon.
   */
  def statusUpdated() {
    val s = parent.status match {
      case failed:SubscriptionFailed =>
        "Subscription failed: "+failed.reason
      case inactive:Inactive =>
        "Feed failed ("+scheduleDescription(inactive.scheduleActive)+"): "+inactive.reason
      case active:Active =>
        "Feed online ("+scheduleDescription(active.scheduleActive)+")"
    }
    statusLabel.setText(s)
  }

  /**
   * Posts WINDOW_CLOSING, so destroying from code runs the same chart, timer and parent teardown
   * as a user close.
   */
  def destroy() {
    dispatchEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING))
  }
}

private object SubscriptionWindow {
  /**
   * The window's view of the chart data source. The handlers can push prices through these three
   * methods without using the DataSource API.
   */
  private trait ChartListener {
    def addBid(value: BigDecimal, timestamp: Long)
    def addAsk(value: BigDecimal, timestamp: Long)
    def addTrade(value: BigDecimal, timestamp: Long)
  }
}

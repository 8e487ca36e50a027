/*
 * Builds the client's main Swing window: a sortable table of feed subscriptions above a tabbed log
 * and metrics area, with a button bar below. The positioning map holds the rows, and the table
 * model reads it by position, so every add, update and remove goes through the model to fire the
 * matching row event. New subscriptions come from the dialog, and each one calls back into the
 * model when its data changes. A metrics reporter prints once per second into an in-memory stream,
 * and each flush passes the text to the event thread. Log lines are kept in a ring buffer sized
 * 100 and redrawn in full on every append.
 */
package eu.milaren.feed.client.swing

import java.awt.Font
import java.awt.event._
import java.awt.{BorderLayout, Dimension, Graphics}
import java.io.{ByteArrayOutputStream, PrintStream}
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import javax.swing._
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import javax.swing.table.AbstractTableModel

import com.codahale.metrics.ConsoleReporter
import com.velnelio.commons.utils.collections.{PositioningMap, RingBuffer}
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.feed.Util.TimeFormat
import eu.milaren.feed.client.ConnectionListener.ConnectionState
import eu.milaren.feed.client.{ConnectionListener, FeedClient, FeedStatus}
import eu.milaren.feed.Util
import eu.milaren.gateway.client.commons.ClientEnvironment
import org.jdesktop.swingx.JXTable
import org.jdesktop.swingx.renderer.{DefaultTableRenderer, StringValue}
import org.joda.time.DateTime

class MainWindow() extends JFrame("Feed gateway client") with StrictLogging {
  /**
   * Row store for the table: a subscription's position in this map is its model row index, so the
   * map must change only through the model.
   */
  private val subscriptions = PositioningMap[SubscriptionInfo, Subscription]()
  private val client = FeedClient(
    ClientEnvironment,
    new ConnectionListener {
      override def connectionStateChanged(address: String, state: ConnectionState): Unit =
        logger.info(s"[$address] Connection state changed: $state")
    }
  )

  private val logViewer = new JTextArea() {
    setLineWrap(true)
    setWrapStyleWord(true)
    setEditable(false)
    setFont(Font.decode("Monospaced"))
  }

  private val logViewerPane = new JScrollPane(logViewer) {
    setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
  }

  private val metricsViewer = new JTextArea() {
    setLineWrap(true)
    setWrapStyleWord(true)
    setEditable(false)
    setFont(Font.decode("Monospaced"))
  }

  private val metricsViewerPane = new JScrollPane(metricsViewer) {
    setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
  }

  private val logLines = new RingBuffer[String](100)

  private var windows = Map.empty[SubscriptionInfo, SubscriptionWindow]

  private val subDialog = new NewSubscriptionDialog()
  private val addButton = {
    val addAction = new AbstractAction("+") {
      override def actionPerformed(e: ActionEvent): Unit = {
        subDialog.open { subscriptionInfo =>
          // Subscription info that is already present is ignored, so picking the same subscription
          // twice adds no second row.
          if (!(subscriptions contains subscriptionInfo)) {
            val subscription = new Subscription(client, subscriptionInfo) {
              // The model looks the row up by id at each update, because removals of other rows
              // can shift this subscription's position.
              override def updated(): Unit = model.updated(subscriptionInfo)
            }
            model.add(subscriptionInfo, subscription)
          }
        }
      }
    }
    new JButton(addAction)
  }

  setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE)

  /**
   * View rows are converted to model rows because sorting reorders the view. The subscriptions are
   * gathered into an array before any is removed, so removing one does not shift the indices still
   * being read.
   */
  private def unsubscribeSelected(): Unit = {
    val toCancel = for {
      row <- table.getSelectedRows
      converted = table.convertRowIndexToModel(row)
      if converted != -1
      subscription <- subscriptions.itemAt(converted)
    } yield subscription

    toCancel.foreach { subscription =>
      subscription.cancel()
      model.remove(subscription.info)
    }
  }

  private object table extends JXTable(model) {
    setSortable(true)
    // Column 1 is Symbol, so rows start sorted by instrument.
    setSortOrder(1, SortOrder.ASCENDING)
    // Absent prices show as "---". Present prices use plain notation and are right-aligned, so
    // 1E+2 shows as "100".
    setDefaultRenderer(classOf[BigDecimal], new DefaultTableRenderer(
      new StringValue {
        override def getString(value: scala.Any): String =
          if (value == null) "---"
          else value.asInstanceOf[BigDecimal].toPlainString
      },
      SwingConstants.TRAILING
    ))
    setDefaultRenderer(classOf[DateTime], new DefaultTableRenderer(
      new StringValue {
        override def getString(value: scala.Any): String =
          if (value == null) "---"
          else TimeFormat.print(value.asInstanceOf[DateTime])
      }
    ))
  }

  table.addMouseListener(new MouseAdapter {
    override def mouseClicked(e: MouseEvent): Unit = {
      // Only a left double click opens a subscription's window; a click below the last row gives
      // -1 and is ignored.
      if (e.getClickCount == 2 && e.getButton == MouseEvent.BUTTON1) {
        val row = table.rowAtPoint(e.getPoint)
        if (row != -1) {
          val converted = table.convertRowIndexToModel(row)
          if (converted != -1)
            for (subscription <- subscriptions.itemAt(converted))
              subscription.openWindow()
        }
      }
    }
  })

  table.addKeyListener(new KeyAdapter {
    override def keyReleased(e: KeyEvent): Unit = {
      e.getKeyCode match {
        // Backspace and Delete act on key release and remove every selected row.
        case KeyEvent.VK_BACK_SPACE | KeyEvent.VK_DELETE =>
          unsubscribeSelected()
        case _ =>
      }
    }
  })

  private object logQuotes extends JCheckBox("Log quotes") {
    addActionListener(new ActionListener {
      override def actionPerformed(e: ActionEvent): Unit =
        // The checkbox state drives the quote event log each time it is toggled.
        if (logQuotes.isSelected)
          EventLog.enable()
        else
          EventLog.disable()
    })
  }

  {
    val removeAction: AbstractAction = new AbstractAction("-") {
      // The remove button starts disabled. It is enabled only while the selection maps to a model
      // row, and it is updated only once a selection change has settled.
      setEnabled(false)
      table.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        override def valueChanged(e: ListSelectionEvent): Unit = {
          if (!e.getValueIsAdjusting)
            setEnabled(table.getSelectedRow != -1 && table.convertRowIndexToModel(table.getSelectedRow) != -1)
        }
      })
      override def actionPerformed(e: ActionEvent): Unit = unsubscribeSelected()
    }

    val quitAction = new AbstractAction("Quit") {
      // Exiting runs the shutdown hooks, which include the one that stops the metrics reporter.
      override def actionPerformed(e: ActionEvent): Unit = System.exit(0)
    }

    val contentPane = getContentPane
    contentPane.setLayout(new BorderLayout())
    contentPane.add(
      new JSplitPane(
        JSplitPane.VERTICAL_SPLIT,
        new JScrollPane(table),
        new JTabbedPane {
          add("Log", logViewerPane)
          add("Metrics", metricsViewerPane)
        }
      ) {
        private var resized = false
        // Apply the initial divider position on the first paint only
        override def paint(g: Graphics): Unit = {
          if (!resized) {
            // A proportional divider location has an effect only once the split pane has a size,
            // which is why it is set here, at the first paint: the table gets three quarters of
            // the height.
            setDividerLocation(0.75)
            doLayout()
            resized = true
          }
          super.paint(g)
        }
      }
    )
    contentPane.add(
      new JPanel {
        setLayout(new BorderLayout())
        add(
          new JPanel {
            add(addButton)
            add(new JButton(removeAction))
            add(logQuotes)
          },
          BorderLayout.WEST
        )
        add(new JButton(quitAction), BorderLayout.EAST)
      },
      BorderLayout.SOUTH)

    setSize(new Dimension(1024, 768))
    setLocationRelativeTo(null)

    /**
     * The reporter prints into an in-memory stream. Each flush copies the report text, hands it to
     * the event thread and resets the buffer, so the next report starts empty.
     */
    val reporter =
      ConsoleReporter
        .forRegistry(ClientEnvironment.metrics)
        .outputTo(
          new PrintStream(
            new ByteArrayOutputStream() {
              override def flush(): Unit = {
                val metricsText = new String(this.toByteArray)
                Util.invokeLater { updateMetrics(metricsText) }
                reset()
              }
            }
          )
        ).build()
    reporter.start(1, TimeUnit.SECONDS)
    // Stops the once-per-second reporter thread when the JVM exits.
    Runtime.getRuntime.addShutdownHook(new Thread(() => reporter.stop()))
  }

  private object model extends AbstractTableModel {
    private val columnNames = Array(
      "Server",
      "Symbol",
      "Level",
      "Status",
      "Last update",
      "Bid",
      "Ask",
      "Last"
    )
    private val columnClasses: Array[Class[_]] = Array(
      classOf[String],
      classOf[String],
      classOf[String],
      classOf[String],
      classOf[DateTime],
      classOf[BigDecimal],
      classOf[BigDecimal],
      classOf[BigDecimal]
    )

    /**
     * The row index must be a valid map position, because the .get fails otherwise. Status maps a
     * failed subscription to "No subscription", an inactive feed to "No feed" and an active one to
     * "Online".
     */
    def getValueAt(rowIndex: Int, columnIndex: Int): AnyRef = {
      val subscription = subscriptions.itemAt(rowIndex).get

      columnIndex match {
        case 0 => subscription.info.server
        case 1 => subscription.info.instrument
        case 2 => subscription.info.flagDescription
        case 3 => subscription.status match {
          case FeedStatus.SubscriptionFailed(_) => "No subscription"
          case FeedStatus.Inactive(_, _) => "No feed"
          case FeedStatus.Active(_) => "Online"
        }

        case 4 => subscription.effectiveTimestamp.orNull

        // Bid and ask show the price of the first book level. They are null, and so render as
        // "---", when there is no quote or that side has no levels.
        case 5 => subscription.quote.flatMap { _.bid.levels.headOption.map { _.price } }.orNull
        case 6 => subscription.quote.flatMap { _.ask.levels.headOption.map { _.price } }.orNull

        case 7 => subscription.trade.map { _.price }.orNull
      }
    }

    def getColumnCount(): Int = columnNames.length
    def getRowCount(): Int = subscriptions.size
    override def getColumnName(column: Int): String = columnNames(column)

    override def getColumnClass(columnIndex: Int): Class[_] = columnClasses(columnIndex)

    def add(subscriptionInfo: SubscriptionInfo, subscription: Subscription): Unit = {
      // The map returns the position it inserted at. If that is position 2, rows 2 to 2 are
      // reported as inserted.
      val idx = subscriptions.add(subscriptionInfo, subscription)
      fireTableRowsInserted(idx, idx)
    }

    def updated(subscriptionInfo: SubscriptionInfo): Unit = {
      for (idx <- subscriptions.positionWithId(subscriptionInfo)) {
        fireTableRowsUpdated(idx, idx)
      }
    }

    def remove(subscriptionInfo: SubscriptionInfo): Unit = {
      // The contains guard makes removing an absent subscription a no-op, so a repeated remove
      // fires no event.
      if (subscriptions contains subscriptionInfo) {
        val idx = subscriptions.remove(subscriptionInfo)
        fireTableRowsDeleted(idx, idx)
      }
    }
  }

  def removeQuoteWindow(subscriptionInfo: SubscriptionInfo): Unit = windows -= subscriptionInfo

  def appendLogLine(logLine: String): Unit = {
    logLines.append(logLine)
    // The view position is saved before setText and restored in a later event, so the scroll
    // position set after the new text is laid out is the one the user had.
    val oldPos = logViewerPane.getViewport.getViewPosition
    // The whole text is rebuilt from the buffer in reversed order on each call.
    logViewer.setText(logLines.reverse.mkString("\n"))
    Util.invokeLater {
      logViewerPane.getViewport.setViewPosition(oldPos)
    }
  }

  def updateMetrics(text: String): Unit = {
    // The metrics tab keeps its scroll position across the once-per-second text replacement, in
    // the same way as the log.
    val oldPos = metricsViewerPane.getViewport.getViewPosition
    metricsViewer.setText(text)
    Util.invokeLater {
      metricsViewerPane.getViewport.setViewPosition(oldPos)
    }
  }

  def display(): Unit = {
    setVisible(true)
    // Focus is requested in a later event, after the frame has been shown, so the add button gets
    // the initial keyboard focus.
    Util.invokeLater {
      addButton.requestFocusInWindow()
    }
  }
}

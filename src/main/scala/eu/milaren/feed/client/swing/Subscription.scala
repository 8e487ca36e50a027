/*
 * Opens a feed subscription as soon as an instance is built, keeps the newest quote, trade, aux,
 * option and bond data and the feed status, and mirrors them to an optional detail window. Feed
 * callbacks record the status at once but hand all other state changes and all window work to
 * invokeLater. That queues them on the UI event queue, where the cached values and the window
 * field are changed in order. openWindow replays the cached values into a new window, and the
 * subclass hook updated() runs after each applied change.
 */
package eu.milaren.feed.client.swing

import com.typesafe.scalalogging.StrictLogging
import eu.milaren.feed.Util.invokeLater
import eu.milaren.feed.client.FeedClient.Listener
import eu.milaren.feed.client._
import org.joda.time.DateTime

/**
  * Data on a single running subscription
  */
abstract class Subscription(
  client: FeedClient,
  val info: SubscriptionInfo)
  extends StrictLogging
{

  @volatile
  private var latestQuote: Option[Quote] = None

  @volatile
  private var latestTrade: Option[Trade] = None

  @volatile
  private var latestAux: Option[AuxData] = None

  @volatile
  private var latestOptionData: Option[OptionData] = None

  @volatile
  private var latestBondData: Option[BondData] = None

  /**
   * Until the feed reports a status, the subscription shows as failed with the reason
   * "Subscribing".
   */
  @volatile
  private var _status: FeedStatus = FeedStatus.SubscriptionFailed("Subscribing")

  private var window: Option[SubscriptionWindow] = None

  private val subscription = client.subscribe(
    info.server,
    info.instrument,
    info.quoteLevel,
    info.trades,
    info.auxData,
    info.optionDataLevel,
    new Listener {
      // Only real changes are logged, but the status is always stored and a refresh queued, so a
      // repeated status still triggers updated().
      override def statusChanged(feedStatus: FeedStatus) {
        if (_status != feedStatus) {
          logger.info("Feed status updated for " +
            s"${info.instrument}/${info.flagDescription}: $feedStatus")
        }

        _status = feedStatus
        invokeLater {
          window.foreach(_.statusUpdated())
          updated()
        }
      }

      override def quoteReceived(quote: Quote) {
        invokeLater {
          latestQuote = Some(quote)
          window.foreach(_.quoteReceived(quote))
          EventLog.logQuote(info, quote)
          updated()
        }
      }

      override def tradeReceived(trade: Trade) {
        invokeLater {
          latestTrade = Some(trade)
          window.foreach(_.tradeReceived(trade))
          updated()
        }
      }

      override def auxDataReceived(auxData: AuxData) {
        invokeLater {
          // The window gets the new aux data together with the previous cached value, so the cache
          // must be overwritten only after this call.
          window.foreach(_.auxDataReceived(auxData, latestAux))
          latestAux = Some(auxData)
          updated()
        }
      }

      override def optionDataReceived(data: OptionData) {
        invokeLater {
          window.foreach(_.optionDataReceived(data))
          latestOptionData = Some(data)
          updated()
        }
      }

      override def bondDataReceived(data: BondData) {
        invokeLater {
          window.foreach(_.bondDataReceived(data))
          latestBondData = Some(data)
          updated()
        }
      }

      override def snapshotReceived(feedStatus: FeedStatus,
                                    quote: Option[Quote],
                                    lastTrade: Option[Trade],
                                    auxData: AuxData,
                                    optionData: Option[OptionData],
                                    bondData: Option[BondData]) = {
        // After the inherited handling, only the snapshot's last trade is cached and forwarded;
        // with no last trade nothing is queued.
        super.snapshotReceived(feedStatus, quote, lastTrade, auxData, optionData, bondData)

        lastTrade.foreach { trade =>
          invokeLater {
            window.foreach(_.tradeReceived(trade))
            latestTrade = Some(trade)
            updated()
          }
        }
      }
    },
    info.forceSubscribe,
    info.filterBySchedule,
    bondData = info.bondData
  )

  def quote: Option[Quote] = latestQuote
  def trade: Option[Trade] = latestTrade
  def status: FeedStatus = _status

  /**
   * Cancels the feed subscription first, then destroys any open window.
   */
  def cancel() {
    subscription.cancel()
    window.foreach(_.destroy())
  }

  def windowClosed() {
    window = None
  }

  /** Returns the latest update time */
  def effectiveTimestamp: Option[DateTime] = {
    val quoteTimestamp =
      // Quote times count only when quotes are enabled. For example, a quote at 10:00:05 and a
      // trade at 10:00:02 yield 10:00:05. With quotes disabled they yield 10:00:02, and with
      // neither value present the result is None.
      if (QuoteLevel.Disabled != info.quoteLevel) quote.map(_.timestamp)
      else None

    val tradeTimestamp = trade.map(_.timestamp)

    Seq(quoteTimestamp, tradeTimestamp).flatten
      .reduceLeftOption(_ max _)
      .map(new DateTime(_))
  }

  def openWindow() {
    // An existing window is just shown again. A new one is filled from the cache, with no prior
    // aux value, before being stored.
    window match {
      case Some(wnd) =>
        wnd.setVisible(true)

      case None =>
        val wnd = new SubscriptionWindow(this)
        wnd.setVisible(true)
        wnd.statusUpdated()
        latestQuote.foreach(wnd.quoteReceived)
        latestTrade.foreach(wnd.tradeReceived)
        latestAux.foreach(wnd.auxDataReceived(_, None))
        latestOptionData.foreach(wnd.optionDataReceived)
        latestBondData.foreach(wnd.bondDataReceived)
        window = Some(wnd)
    }
  }

  /**
   * Called after each status change and each applied quote, trade, aux, option or bond update.
   */
  def updated(): Unit
}

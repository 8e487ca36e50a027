/*
 * Bridges a command pipe to a feed client: JSON commands read by the pipe become feed
 * subscriptions, throttling toggles and cancellations, and connection changes, heartbeats and
 * throttling periods from the client go back through the same pipe as named events. Open
 * subscriptions sit in a map keyed by the caller's subscription id, with every access done while
 * holding the map's monitor. Entries are added on subscribe and dropped only by each
 * subscription's listener. Commands are processed only after join is called.
 */
package eu.milaren.feed.client.cli

import eu.milaren.feed.client.ConnectionListener.ConnectionState
import eu.milaren.feed.client.FeedClient.Subscription
import eu.milaren.feed.client.{ConnectionListener, FeedClient, OptionDataLevel, QuoteLevel}
import eu.milaren.gateway.client.commons.ClientEnvironment
import eu.milaren.gateway.client.commons.cli.{JsonHelpers, Pipe}
import org.joda.time.DateTime
import spray.json.{JsNumber, JsObject, JsValue}

import scala.collection.mutable

class FeedHandler {
  import JsonHelpers._

  /**
   * Keyed by the client-supplied subscriptionId; every read or write below, including those in
   * listener callbacks, synchronizes on this map.
   */
  private val subscriptions = mutable.AnyRefMap.empty[String, Subscription]

  private val pipe = new Pipe()

  private val client = FeedClient(
    ClientEnvironment,
    new ConnectionListener {
      override def connectionStateChanged(address: String, state: ConnectionState): Unit = {
        // Only a Disconnected state carries a message, which becomes an extra "message" field;
        // Online states report just state and url.
        val (s, message) = state match {
          case _: ConnectionState.Online =>
            "connected" -> None

          case ConnectionState.Disconnected(m) =>
            "disconnected" -> Some(m)
        }
        var fields: Map[String, JsValue] =
          Map(
            "state" -> s,
            "url" -> address
          )
        message.foreach { m => fields += "message" -> m }
        pipe.reportEvent("connection_state", fields)
      }

      override def heartbeatResponseReceived(address: String, rttMillis: Long): Unit = {
        pipe.reportEvent(
          "heartbeat",
          Map(
            "url" -> address,
            "rtt" -> JsNumber(rttMillis)
          )
        )
      }

      // The raw timestamps are read as epoch milliseconds by the DateTime constructor.
      override def throttlingStarted(address: String, timestamp: Long): Unit = {
        pipe.reportEvent(
          "throttle_start",
          Map(
            "url" -> address,
            "startTime" -> new DateTime(timestamp)
          )
        )
      }

      override def throttlingStopped(address: String, startTimestamp: Long, endTimestamp: Long, skippedQuotes: Int): Unit = {
        pipe.reportEvent(
          "throttle_end",
          Map(
            "url" -> address,
            "startTime" -> new DateTime(startTimestamp),
            "endTime" -> new DateTime(endTimestamp),
            "skippedQuotes" -> JsNumber(skippedQuotes)
          )
        )
      }
    }
  )

  /**
   * Runs the pipe's command loop on a new thread and blocks the caller until handleCommands
   * returns.
   */
  def join(): Unit = {
    val thread = new Thread(() => {
      pipe.handleCommands(handler)
    })
    thread.start()
    thread.join()
  }

  private def handler: PartialFunction[(String, JsObject), Unit] = {
    case ("subscribe", msg) =>
      // The lock spans the duplicate check, client.subscribe and the put, so a listener callback
      // that removes this id waits until the entry is stored.
      subscriptions.synchronized {
        val url = msg.value("url").string
        val instrument = msg.value("instrument").string
        val id = msg.value("subscriptionId").string
        // An absent quoteLevel means Disabled; an unknown value throws IllegalArgumentException
        // before anything is subscribed.
        val quoteLevel = msg
          .opt("quoteLevel")
          .map(_.string)
          .map {
            case "best_price" => QuoteLevel.BestPrice
            case "best_price_size" => QuoteLevel.BestPriceSize
            case "market_depth" => QuoteLevel.MarketDepth
            case "none" => QuoteLevel.Disabled
            case _ =>
              throw new IllegalArgumentException(
                "Invalid quote_level, expecting one of best_price|best_price_size|market_depth|none"
              )
          }
          .getOrElse(QuoteLevel.Disabled)
        // forall on an absent key yields true, so trades, auxData and bondData default to enabled:
        // {} enables all three, {"trades":false} disables only trades.
        val trades = msg
          .opt("trades")
          .forall(_.boolean)
        val auxData = msg
          .opt("auxData")
          .forall(_.boolean)
        val bondData = msg
          .opt("bondData")
          .forall(_.boolean)
        val optionDataLevel = msg
          .opt("optionDataLevel")
          .map(_.string)
          .map {
            case "all" => OptionDataLevel.All
            case "option_specific" => OptionDataLevel.OptionSpecific
            case "none" => OptionDataLevel.Disabled
            case _ =>
              throw new IllegalArgumentException(
                "Invalid option_data_level, expecting one of all|option_specific|none"
              )
          }
          .getOrElse(OptionDataLevel.Disabled)
        // forceSubscribe wins whenever present, even if false:
        // {"forceSubscribe":false,"ignoreSchedule":true} gives false, and with neither key the
        // result is false.
        val forceSubscribe = msg.opt("forceSubscribe")
          .orElse(msg.opt("ignoreSchedule")) // falls back to ignoreSchedule
          .exists(_.boolean)
        // Unlike forceSubscribe, this defaults to true when absent.
        val filterBySchedule = msg
          .opt("filterBySchedule")
          .forall(_.boolean)
        val oneshot = msg.opt("oneshot").exists(_.boolean)

        // Raises the decoder logger to TRACE for the whole process; the cast requires Logback as
        // the SLF4J backend, and nothing here lowers the level again.
        if (msg.opt("logProtobufMessages").exists(_.boolean)) {
          org.slf4j.LoggerFactory.getLogger(
            "eu.milaren.feed.client.impl.handler.Decoder"
          ).asInstanceOf[ch.qos.logback.classic.Logger]
            .setLevel(ch.qos.logback.classic.Level.TRACE)
        }

        // A repeated id is reported as an error and leaves the existing subscription untouched.
        if (subscriptions.contains(id)) {
          pipe.reportError(s"Subscription $id already exists")
        } else {
          val listener = new SubscriptionListener(
            pipe,
            id,
            reportQuotes = quoteLevel != QuoteLevel.Disabled
          ) {
            override def statusChanged(feedStatus: eu.milaren.feed.client.FeedStatus): Unit = {
              super.statusChanged(feedStatus)
              feedStatus match {
                // A snapshot-only failure drops the id and cancels; if the id is already gone,
                // remove yields None and nothing is cancelled.
                case eu.milaren.feed.client.FeedStatus.SubscriptionFailed("Snapshot only") =>
                  subscriptions.synchronized {
                    subscriptions.remove(id).foreach(_.cancel())
                  }

                case _ =>
                // ignore
              }
            }

            // Java monitors are reentrant, so this does not block when called on a thread already
            // holding the map's lock.
            override def subscriptionCancelled(): Unit = {
              subscriptions.synchronized {
                subscriptions.remove(id)
              }
              super.subscriptionCancelled()
            }
          }
          val subscription = client.subscribe(
            url,
            instrument,
            quoteLevel,
            trades,
            auxData,
            optionDataLevel,
            listener,
            forceSubscribe = forceSubscribe,
            filterBySchedule = filterBySchedule,
            oneshot = oneshot,
            bondData = bondData
          )
          // Stored only after subscribe returns, so an exception from subscribe leaves no entry.
          subscriptions.put(id, subscription)
        }
      }

    case ("toggle_forced_throttling", msg) =>
      val url = msg.value("url").string
      val enabled = msg.value("enabled").boolean
      client.toggleForcedThrottling(url, enabled)

    // Only cancels; the entry is removed by the listener's subscriptionCancelled override, so the
    // id stays taken until that callback runs.
    case ("unsubscribe", msg) =>
      subscriptions.synchronized {
        val id = msg.value("subscriptionId").string
        subscriptions.get(id) match {
          case None => pipe.reportError(s"Unknown subscription $id")
          case Some(subscription) => subscription.cancel()
        }
      }
  }
}

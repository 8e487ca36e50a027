/*
 * Formats each received quote as one trace line and lets the UI switch a logback logger between
 * TRACE and OFF at run time. Quote lines are only written when trace logging is enabled for the
 * logger that logQuote uses.
 */
package eu.milaren.feed.client.swing

import ch.qos.logback.classic.Level.{OFF, TRACE}
import ch.qos.logback.classic.{Logger, LoggerContext}
import com.typesafe.scalalogging.StrictLogging
import com.velnelio.commons.utils.text.PrettyPrinting._
import eu.milaren.feed.Util
import eu.milaren.feed.client.Quote
import org.slf4j.LoggerFactory

object EventLog extends StrictLogging {
  private def levelToString(level: eu.milaren.feed.client.Level): String = pp"${level.price}/${level.size}"

  def logQuote(subscription: SubscriptionInfo, quote: Quote): Unit = {

    // Each level renders as price/size, so a level with price 101.5 and size 200 becomes
    // 101.5/200.
    val bidLevels = pp"${quote.bid.levels.map(levelToString)}"
    val askLevels = pp"${quote.ask.levels.map(levelToString)}"
    logger.trace(
      pp"${subscription.instrument} @ ${subscription.name} quote [${Util.TimeFormat.print(quote.timestamp)}] bids: $bidLevels, asks: $askLevels, bid yield: ${quote.bid.yieldValue}, ask yield: ${quote.ask.yieldValue}]")

  }

  /**
   * The cast succeeds only when SLF4J is bound to logback; any other binding throws
   * ClassCastException when this object is first initialised.
   */
  private val log: Logger =
    LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext].getLogger("eu.milaren.feed.client.swing.EventLog")

  def enable(): Unit = {
    log.setLevel(TRACE)
  }

  def disable(): Unit = {
    log.setLevel(OFF)
  }
}

/*
 * Turns each feed listener callback into a named event with a JSON field map and passes it to the
 * pipe, adding the subscription id to every event. Private render helpers build the field maps for
 * quotes, trades, aux, option and bond data. Update callbacks send one of these maps flat, while
 * the snapshot nests them as sub-objects. Implicit conversions declared here, plus those imported
 * from JsonHelpers, let plain values such as Boolean, Option[Double], Side and Option[TradeSide]
 * sit directly as map values. Quote updates are sent only when reportQuotes is set, but snapshots
 * always include the quote field.
 */
package eu.milaren.feed.client.cli

import eu.milaren.feed.Util
import eu.milaren.feed.client._
import eu.milaren.feed.model.TradeSide
import eu.milaren.gateway.client.commons.cli.JsonHelpers._
import eu.milaren.gateway.client.commons.cli.Pipe
import org.joda.time.DateTime
import spray.json._

// Reports the events of one feed subscription to the pipe as JSON
class SubscriptionListener(pipe: Pipe, id: String, reportQuotes: Boolean) extends FeedClient.Listener {
  /**
   * Price and size go through BigDecimal to become JSON numbers. A missing quoteId is written as
   * null, so the key is always present.
   */
  private def levelToJson(level: Level): JsValue = {
    JsObject(Map[String, JsValue](
      "price" → BigDecimal(level.price),
      "size" → BigDecimal(level.size),
      "quoteId" → level.quoteId.map(new JsString(_)).getOrElse(JsNull)
    ))
  }

  /**
   * Implicit so that renderQuote can place quote.bid and quote.ask straight into its map. Levels
   * keep their order in the array, and a missing yield becomes null.
   */
  private implicit def sideToJson(side: Side): JsValue = {
    JsObject(Map(
      "yield" → optDecimalToJs(side.yieldValue.map(bd ⇒ BigDecimal(bd))),
      "levels" → JsArray(side.levels.map(levelToJson): _*)
    ))
  }

  /**
   * Feeds the option Greeks and other Option[Double] fields: None becomes null instead of dropping
   * the key, so every option_data event has the same keys.
   */
  private implicit def optDoubleToJson(value: Option[Double]): JsValue = value match {
    case None => JsNull
    case Some(value) => JsNumber(value)
  }

  private implicit def booleanToJson(value: Boolean): JsValue = JsBoolean(value)

  /**
   * The trade side is written by its toString name, or null when unknown.
   */
  private implicit def tradeSideToJson(value: Option[TradeSide]): JsValue = value match {
    case None => JsNull
    case Some(value) => JsString(value.toString)
  }

  /**
   * Returns pairs rather than a Map so callers can append idField or splat the pairs into a
   * JsObject. Only the failed and inactive cases carry a message, and only inactive and active
   * carry scheduleActive.
   */
  private def renderStatus(feedStatus: FeedStatus): Seq[(String, JsValue)] = {
    feedStatus match {
      case FeedStatus.SubscriptionFailed(message) =>
        Seq(
          "status" → stringToJs("subscription_failed"),
          "message" → message
        )
      case FeedStatus.Inactive(message, scheduleActive) =>
        Seq(
          "status" → stringToJs("inactive"),
          "message" → message,
          "scheduleActive" → scheduleActive
        )
      case FeedStatus.Active(scheduleActive) =>
        Seq(
          "status" → stringToJs("active"),
          "scheduleActive" → scheduleActive
        )
    }
  }

  /**
   * The epoch timestamp is wrapped in a joda DateTime and becomes JSON through an imported
   * implicit conversion.
   */
  private def renderQuote(quote: Quote): Map[String, JsValue] = {
    Map(
      "timestamp" → new DateTime(quote.timestamp),
      "providerTimestamp" → optDatetimeToJs(quote.providerTimestamp.map(new DateTime(_))),
      "matchesSchedule" → quote.matchesSchedule,
      "bid" → quote.bid,
      "ask" → quote.ask
    )
  }

  private def renderTrade(trade: Trade): Map[String, JsValue] = {
    Map(
      "timestamp" → new DateTime(trade.timestamp),
      "providerTimestamp" → optDatetimeToJs(trade.providerTimestamp.map(new DateTime(_))),
      "matchesSchedule" → trade.matchesSchedule,
      "price" → decimalToJs(trade.price),
      "size" → decimalToJs(trade.size),
      "dailyVolume" → optDecimalToJs(trade.dailyVolume.map(BigDecimal(_))),
      "side" → trade.side,
      "id" → optStringToJs(trade.id)
    )
  }

  private def renderAuxData(auxData: AuxData): Map[String, JsValue] = {
    Map(
      "timestamp" → new DateTime(auxData.timestamp),
      "limitLow" → optDecimalToJs(auxData.limitLow.map(BigDecimal(_))),
      "limitHigh" → optDecimalToJs(auxData.limitHigh.map(BigDecimal(_))),
      "openInterest" → optDecimalToJs(auxData.openInterest.map(BigDecimal(_))),
      "lastSessionClose" → optDecimalToJs(auxData.lastSessionClose.map(BigDecimal(_))),
      "sessionOpen" → optDecimalToJs(auxData.sessionOpen.map(BigDecimal(_))),
      "dailyVolume" → optDecimalToJs(auxData.dailyVolume.map(BigDecimal(_)))
    )
  }

  private def renderOptionData(data: OptionData): Map[String, JsValue] = {
    Map(
      "timestamp" → new DateTime(data.timestamp),
      "providerTimestamp" → optDatetimeToJs(data.providerTimestamp.map(new DateTime(_))),
      "matchesSchedule" → data.matchesSchedule,
      "impliedVolatility" → data.impliedVolatility,
      "delta" → data.delta,
      "vega" → data.vega,
      "theta" → data.theta,
      "gamma" → data.gamma,
      "rho" → data.rho,
      "theoreticalPrice" → optDecimalToJs(data.theoreticalPrice.map(BigDecimal(_))),
      "impliedForwardPrice" → optDecimalToJs(data.impliedForwardPrice.map(BigDecimal(_))),
      "riskFreeRate" → data.riskFreeRate,
      "volatilityIndex" → data.volatilityIndex
    )
  }

  private def renderBondData(data: BondData): Map[String, JsValue] = {
    Map(
      "timestamp" → new DateTime(data.timestamp),
      "providerTimestamp" → optDatetimeToJs(data.providerTimestamp.map(new DateTime(_))),
      "matchesSchedule" → data.matchesSchedule,
      "dirtyPrice" → optDecimalToJs(data.dirtyPrice.map(BigDecimal(_))),
      "nextCouponDate" → optStringToJs(data.nextCouponDate.map(Util.CouponDateFormat.print(_))),
      "couponPaymentAmount" → optDecimalToJs(data.couponPaymentAmount.map(BigDecimal(_))),
      "accruedInterest" → optDecimalToJs(data.accruedInterest.map(BigDecimal(_))),
      "yields" → data.yields.map((y: Yield) ⇒ {
        // A present yield becomes an object with bid and ask, each null when absent. A missing
        // yield makes the whole field null.
        JsObject(
          "bid" → optDecimalToJs(y.bid.map(BigDecimal(_))),
          "ask" → optDecimalToJs(y.ask.map(BigDecimal(_)))
        )
      }).getOrElse(JsNull)
    )
  }

  /**
   * Appended to every event so a reader can tell which subscription an event came from.
   */
  private def idField: (String, JsValue) = ("subscriptionId" → id)

  /**
   * Nests each part under its own key. Optional parts become null, while auxData is always an
   * object. Unlike statusChanged, the status here is nested under feedStatus rather than
   * flattened.
   */
  override def snapshotReceived(feedStatus: FeedStatus, quote: Option[Quote], lastTrade: Option[Trade], auxData: AuxData, optionData: Option[OptionData], bondData: Option[BondData]): Unit = {
    val fields = Seq(idField) ++ Seq(
      "quote" → quote.map(renderQuote).map(new JsObject(_)).getOrElse(JsNull),
      "lastTrade" → lastTrade.map(renderTrade).map(new JsObject(_)).getOrElse(JsNull),
      "auxData" → new JsObject(renderAuxData(auxData)),
      "optionData" → optionData.map(renderOptionData).map(new JsObject(_)).getOrElse(JsNull),
      "feedStatus" → JsObject(renderStatus(feedStatus): _*),
      "bondData" → bondData.map(renderBondData).map(new JsObject(_)).getOrElse(JsNull)
    )
    // Map(...) keeps the last value for a repeated key. All keys here are distinct, so nothing is
    // lost.
    pipe.reportEvent(
      "snapshot",
      Map(fields: _*)
    )
  }

  /**
   * The status pairs sit at the top level of the event, with subscriptionId added at the end.
   */
  override def statusChanged(feedStatus: FeedStatus): Unit = {
    pipe.reportEvent(
      "feed_status",
      Map(renderStatus(feedStatus) :+ idField: _*)
    )
  }

  override def quoteReceived(quote: Quote): Unit = {
    // When reportQuotes is false, quote updates are dropped silently, so only snapshots show
    // quotes.
    if (reportQuotes) {
      // Adding idField to the Map would replace any render key named subscriptionId, but none of
      // the render maps uses that key.
      pipe.reportEvent("quote", renderQuote(quote) + idField)
    }
  }

  override def tradeReceived(trade: Trade): Unit = {
    pipe.reportEvent("trade", renderTrade(trade) + idField)
  }

  override def auxDataReceived(auxData: AuxData): Unit = {
    pipe.reportEvent("aux_data", renderAuxData(auxData) + idField)
  }

  override def optionDataReceived(data: OptionData): Unit = {
    pipe.reportEvent("option_data", renderOptionData(data) + idField)
  }

  override def bondDataReceived(data: BondData): Unit = {
    pipe.reportEvent("bond_data", renderBondData(data) + idField)
  }

  override def subscriptionCancelled(): Unit = {
    // The cancel event carries no payload beyond the subscription id.
    pipe.reportEvent("subscription_cancel", Map(idField))
  }
}

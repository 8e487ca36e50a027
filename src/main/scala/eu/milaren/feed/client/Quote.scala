package eu.milaren.feed.client

import java.math.BigDecimal

import eu.milaren.feed.client.impl.handler.Decimals
import eu.milaren.feed.client.impl.model.{AuxDataImpl, BondDataImpl, L1Side, LevelImpl, NaiveAuxData, NaiveBondData, NaiveOptionData, NaiveSide, NaiveTrade, NaiveYield, OptionDataImpl, QuoteImpl, YieldImpl}
import eu.milaren.feed.model.TradeSide

/**
  * Represents a quote level, i.e. price and size.
  * In "normal" order books consists of both price and size, but in some cases
  * e.g. Forex market feed produces prices without any size.
  *
  * Most providers do not support quoteId, so it'd be None
  */
abstract class Level {
  /**
    * @return A decimal denoting price for this level.
    */
  def price: BigDecimal

  /**
    * @return A decimal denoting amount available at this level.
    */
  def size: BigDecimal

  /**
    * @return Unique identificator of a quote.
    *         Note: is for future use and is not supported by most feed providers.
    */
  def quoteId: Option[String]

  // Raw scale/value pairs behind price and size
  def rawPriceScale: Int

  def rawPriceValue: Long

  def rawSizeScale: Int

  def rawSizeValue: Long

  /**
   * Only price and size take part in equality; quoteId and the raw scale/value pairs are ignored,
   * so two levels that differ only in quoteId are equal.
   */
  override def equals(obj: scala.Any): Boolean = obj match {
    case level: Level =>
      Decimals.equals(price, level.price) &&
        Decimals.equals(size, level.size)
    case _ =>
      false
  }
}

object Level {
  /**
   * The abstract raw scale/value members are supplied by LevelImpl, so a Level built here gets
   * them from that class.
   */
  def apply(price: BigDecimal,
            size: BigDecimal,
            quoteId: Option[String]): Level = LevelImpl(price, size, quoteId)
}

/**
  * Represents one side of an order book, i.e. a list of quote levels.
  *
  * For most order books, this should be just a list of levels.
  *
  * Some providers choose to abbreviate bond quotes by
  * specifying only yield. For these feeds, that's possible to
  * specify yields instead of price in levels.
  */
abstract class Side {
  /**
    * @return A sequence of levels on this side.
    */
  def levels: Seq[Level]

  /**
    * Note: is for future use and is not supported by most feed providers.
    *
    * @return Yield value for this side.
    */
  def yieldValue: Option[BigDecimal]

  /**
    * @return Best (first) level.
    */
  def best: Option[Level]

  /**
    * @return Price of the best (first) level.
    */
  def bestPrice: Option[BigDecimal]

  /**
    * @return True if this side has at least one level.
    */
  def hasLevels: Boolean

  /**
    * @return Number of levels on this side.
    */
  def levelCount: Int

  def yieldSet: Boolean

  def rawYieldScale: Int

  def rawYieldValue: Long

  /**
   * Two sides are equal when both yields are absent, or both are present and Decimals.equals says
   * they match, and the level sequences are equal. Seq equality calls Level.equals pairwise, so
   * level order and count must match too.
   */
  override def equals(obj: scala.Any): Boolean = obj match {
    case side: Side =>
      (yieldValue match {
        case None =>
          side.yieldValue.isEmpty
        case Some(value) =>
          side.yieldValue.exists(Decimals.equals(value, _))
      }) && levels == side.levels
    case _ =>
      false
  }
}

object Side {
  /**
   * One shared value is returned on every access instead of a new side each time.
   */
  val empty: Side = L1Side.empty

  /**
   * Levels keep the iteration order of the given Iterable and are not sorted here. Callers must
   * pass them best first, highest for bid and lowest for ask, or best and bestPrice will pick the
   * wrong level.
   */
  def apply(levels: Iterable[Level], yieldValue: Option[BigDecimal]): Side =
    new NaiveSide(levels.toSeq, yieldValue)
}

/**
  * Represents a bid-ask quote.
  */
abstract class Quote extends TimestampInfo {
  def timestamp: Long

  def providerTimestamp: Option[Long]

  def matchesSchedule: Boolean

  /**
    * @return An order book (or a list, or a tree) of bid levels, best (highest) prices first.
    */
  def bid: Side

  /**
    * @return An order book (or a list, or a tree) of ask levels, best (lowest) prices first.
    */
  def ask: Side

  /**
    * @return Best bid level for this quote, if there are any.
    */
  def bestBid: Option[Level]

  /**
    * @return Best bid price for this quote, if there are any.
    */
  def bestBidPrice: Option[BigDecimal]

  /**
    * @return Best ask level for this quote, if there are any.
    */
  def bestAsk: Option[Level]

  /**
    * @return Best ask price for this quote, if there are any.
    */
  def bestAskPrice: Option[BigDecimal]
}

object Quote {
  /**
   * The timestamp is still required for an empty quote, so an empty update keeps its place in time
   * order.
   */
  def empty(timestamp: Long): Quote = QuoteImpl.empty(timestamp)

  def apply(timestamp: Long,
            providerTimestamp: Option[Long],
            matchesSchedule: Boolean,
            bid: Side,
            ask: Side): Quote =
    QuoteImpl(timestamp, providerTimestamp, matchesSchedule, bid, ask)
}

/**
  * Represents an instrument trade which happened on the market.
  */
abstract class Trade extends TimestampInfo {
  def timestamp: Long

  def providerTimestamp: Option[Long]

  def matchesSchedule: Boolean

  /**
    * @return A decimal denoting trade price.
    */
  def price: BigDecimal

  /**
    * @return A decimal denoting traded size.
    */
  def size: BigDecimal

  /**
    * @return A decimal denoting instrument trading volume for a day.
    */
  def dailyVolume: Option[BigDecimal]

  /**
    * @return Side of the order which triggered this trade.
    */
  def side: Option[TradeSide]

  /**
    * @return Unique identificator of a trade.
    */
  def id: Option[String]
}

object Trade {
  def apply(timestamp: Long,
            providerTimestamp: Option[Long],
            matchesSchedule: Boolean,
            price: BigDecimal,
            size: BigDecimal,
            dailyVolume: Option[BigDecimal],
            side: Option[TradeSide],
            id: Option[String]): Trade =
    NaiveTrade(timestamp, providerTimestamp, matchesSchedule, price, size, dailyVolume, side, id)
}

/**
  * Auxilary instrument data that is not tied to any of the order book sides
  * Almost every instrument contains only a few of these fields
  */
abstract class AuxData {
  /**
   * AuxData has only a timestamp, with no providerTimestamp or matchesSchedule, and is not a
   * TimestampInfo.
   */
  def timestamp: Long

  /**
    * For futures only
    *
    * @return Lowest price for a derivative
    */
  def limitLow: Option[BigDecimal]

  /**
    * For futures only
    *
    * @return Highest price for a derivative
    */
  def limitHigh: Option[BigDecimal]

  /**
    * @return Open interest for a derivative
    */
  def openInterest: Option[BigDecimal]

  /**
    * Use do indicate last known trade price for a certain instrument
    *
    * @return Previous session closing price
    */
  def lastSessionClose: Option[BigDecimal]

  /**
    * Use to indicate opening price for a certain instrument
    *
    * @return Session opening price
    */
  def sessionOpen: Option[BigDecimal]

  /**
    * @return Instrument trading volume for a day
    */
  def dailyVolume: Option[BigDecimal]
}

object AuxData {
  def empty(timestamp: Long): AuxData = AuxDataImpl.empty(timestamp)

  def apply(timestamp: Long,
            limitLow: Option[BigDecimal],
            limitHigh: Option[BigDecimal],
            openInterest: Option[BigDecimal],
            lastSessionClose: Option[BigDecimal],
            sessionOpen: Option[BigDecimal],
            dailyVolume: Option[BigDecimal],
           ): AuxData =
    NaiveAuxData(timestamp, limitLow, limitHigh, openInterest, lastSessionClose, sessionOpen, dailyVolume)
}

/**
  * Option-related data like Greeks, IV and bid-ask underlying price.
  */
abstract class OptionData extends TimestampInfo {
  def timestamp: Long

  def providerTimestamp: Option[Long]

  def matchesSchedule: Boolean

  /**
    * @return Implied volatility estimated for bid-ask average price.
    */
  def impliedVolatility: Option[Double]

  /**
    * A Greek value showing the percent by which the premium of an option will change
    * for every one point change in the underlying security.
    *
    * @return Delta value for current option data.
    */
  def delta: Option[Double]

  /**
    * A Greek value showing the amount that an option's price changes for every 1% change in implied volatility.
    *
    * @return Vega value for current option data.
    */
  def vega: Option[Double]

  /**
    * A Greek value showing the expected decay of an option each day.
    *
    * @return Theta value for current option data.
    */
  def theta: Option[Double]

  /**
    * A Greek value showing the amount that an option's delta will change given a one point change in the underlying security.
    *
    * @return Gamma value for current option data.
    */
  def gamma: Option[Double]

  /**
    * @return Calculated theoretical price for this option.
    */
  def theoreticalPrice: Option[BigDecimal]

  def impliedForwardPrice: Option[Double]

  def riskFreeRate: Option[Double]

  def volatilityIndex: Option[Double]

  /**
    * A measure of sensitivity of an option's price to interest rate changes.
    *
    * @return Rho value for current option data.
    */
  def rho: Option[Double]
}

object OptionData {
  def empty(timestamp: Long): OptionData = OptionDataImpl.empty(timestamp)

  /**
   * The declared return type is the concrete NaiveOptionData, not OptionData, so callers can
   * depend on its members. Narrowing it to OptionData can break them.
   */
  def apply(timestamp: Long,
            providerTimestamp: Option[Long],
            matchesSchedule: Boolean,
            impliedVolatility: Option[Double],
            delta: Option[Double],
            vega: Option[Double],
            theta: Option[Double],
            gamma: Option[Double],
            theoreticalPrice: Option[BigDecimal],
            impliedForwardPrice: Option[Double],
            riskFreeRate: Option[Double],
            volatilityIndex: Option[Double],
            rho: Option[Double]): NaiveOptionData =
    NaiveOptionData(timestamp, providerTimestamp, matchesSchedule, impliedVolatility, delta, vega, theta, gamma,
      theoreticalPrice, impliedForwardPrice, riskFreeRate, volatilityIndex, rho)
}

/**
  * Represents an "incomplete" bid-ask pair, used in bonds.
  */
abstract class Yield {
  /**
   * Either side can be absent on its own. Yield.empty is the value to use when neither is known.
   */
  def bid: Option[BigDecimal]

  def ask: Option[BigDecimal]
}

object Yield {
  def empty: Yield = YieldImpl.empty

  def apply(bid: Option[BigDecimal], ask: Option[BigDecimal]): Yield =
    NaiveYield(bid, ask)
}

/**
  * Represents market-specific data for bonds.
  */
abstract class BondData {
  /**
   * BondData declares the same three fields as TimestampInfo but does not extend it, so a BondData
   * cannot be passed where TimestampInfo is expected.
   */
  def timestamp: Long

  def providerTimestamp: Option[Long]

  def matchesSchedule: Boolean

  /**
    * @return The cost if trading basis is "clean price" + "AI" (accrued interest)
    */
  def dirtyPrice: Option[BigDecimal]

  /**
    * @return Next coupon timestamp
    */
  def nextCouponDate: Option[Long]

  /**
    * @return Next coupon value
    */
  def couponPaymentAmount: Option[BigDecimal]

  /**
    * @return Accrued interest
    */
  def accruedInterest: Option[BigDecimal]

  /**
    * @return Yield data
    */
  def yields: Option[Yield]
}

object BondData {
  def empty(timestamp: Long): BondData = BondDataImpl.empty(timestamp)

  def apply(timestamp: Long,
            providerTimestamp: Option[Long],
            matchesSchedule: Boolean,
            dirtyPrice: Option[BigDecimal],
            nextCouponDate: Option[Long],
            couponPaymentAmount: Option[BigDecimal],
            accruedInterest: Option[BigDecimal],
            yields: Option[Yield]): BondData =
    NaiveBondData(timestamp, providerTimestamp, matchesSchedule, dirtyPrice, nextCouponDate,
      couponPaymentAmount, accruedInterest, yields)
}

/**
 * Sealed, so matches on FeedStatus outside this file can be checked for exhaustiveness. Adding a
 * case here makes non-exhaustive matches elsewhere produce warnings.
 */
sealed abstract class FeedStatus

object FeedStatus {

  // Subscribed == the provider is currently subscribed to data

  sealed trait Subscribed extends FeedStatus {
    /**
     * Active and Inactive both carry scheduleActive, so code can read it from any Subscribed
     * status without matching the concrete class.
     */
    def scheduleActive: Boolean
  }

  case class Active(scheduleActive: Boolean) extends FeedStatus with Subscribed

  // Active == data is arriving now

  case class Inactive(reason: String, scheduleActive: Boolean) extends FeedStatus with Subscribed with Failed

  // Inactive == no data is arriving now but subscription is supposed to be active
  // scheduleActive == inactivity is expected according to schedule

  // Failed = subscription failed or was not completed properly

  sealed trait Failed extends FeedStatus {
    /**
     * Inactive mixes in both Subscribed and Failed, so a match that tests Failed before Subscribed
     * sends Inactive down the failure branch. Put the concrete case classes first when the
     * difference matters.
     */
    def reason: String
  }

  /**
   * Unlike Inactive, this is not Subscribed and has no scheduleActive.
   */
  case class SubscriptionFailed(reason: String) extends FeedStatus with Failed

  // SubscriptionFailed == failed to subscribe to the provider (due to some reason, or due to lack of support)

}

/**
  * Base trait for some fields available in every update type
  */
trait TimestampInfo {
  /**
    * Common timestamp value indicating server's time meaning in UTC
    */
  def timestamp: Long

  /**
    * Raw timestamp from data provider. Can be absent or meaningless if provider doesn't support it.
    */
  def providerTimestamp: Option[Long]

  /**
    * Whether current update is within configured instrument schedule or not
    */
  def matchesSchedule: Boolean
}

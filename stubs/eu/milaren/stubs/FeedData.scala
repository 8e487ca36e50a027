package eu.milaren.stubs

// The feed gateway stand-in's data file: one event a line, fields split by blanks, "-" for a value
// that is absent, "#" starts a comment. SCHEDULE, ACTIVE: 1 or 0. Levels are PRICE@SIZE, best
// first, comma-separated; "-" for an empty side.
//
//   quote  INSTRUMENT SCHEDULE BIDS ASKS
//   trade  INSTRUMENT SCHEDULE PRICE SIZE SIDE      (SIDE: BUY, SELL or -)
//   aux    INSTRUMENT LIMIT_LOW LIMIT_HIGH OPEN_INTEREST LAST_SESSION_CLOSE SESSION_OPEN DAILY_VOLUME
//   option INSTRUMENT SCHEDULE IV DELTA VEGA THETA GAMMA RHO THEORETICAL_PRICE FORWARD_PRICE RISK_FREE_RATE VOLATILITY_INDEX
//   bond   INSTRUMENT SCHEDULE DIRTY_PRICE ACCRUED_INTEREST COUPON_AMOUNT NEXT_COUPON_DATE YIELD_BID YIELD_ASK
//   status INSTRUMENT ACTIVE SCHEDULE [MESSAGE...]
//
// A subscription with option data level "option specific" gets no forward price, risk-free rate or
// volatility index. NEXT_COUPON_DATE is YYYY-MM-DD.

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.time.LocalDate
import java.time.ZoneOffset.UTC

import eu.milaren.feed.proto.Decimal
import eu.milaren.feed.proto.client.Subscribe
import eu.milaren.feed.proto.server._

import scala.collection.JavaConverters._

object FeedData {

  case class Level(price: BigDecimal, size: BigDecimal)

  case class Book(schedule: Boolean, bids: Seq[Level], asks: Seq[Level])

  sealed trait Event {
    def instrument: String
  }

  case class QuoteEvent(instrument: String, book: Book) extends Event

  /** Any other kind: its message for a subscription id and time, None when the request leaves it out. */
  case class Update(kind: String, instrument: String, message: (Int, Long, Subscribe) => Option[ServerMessage]) extends Event

  def read(path: Path): Vector[Event] =
    Files.readAllLines(path, UTF_8).asScala.zipWithIndex
      .map { case (line, index) => (line.takeWhile(_ != '#').trim, index + 1) }
      .filter(_._1.nonEmpty)
      .map { case (line, number) =>
        try parse(line.split("\\s+").toVector)
        catch { case e: Exception => throw new IllegalArgumentException(s"$path:$number: $line", e) }
      }.toVector

  private def opt(field: String): Option[String] = Some(field).filter(_ != "-")

  private def decimal(field: String): Decimal = {
    val value = BigDecimal(field)
    new Decimal(value.bigDecimal.unscaledValue.longValueExact, value.scale)
  }

  private def flag(field: String): Boolean = field match {
    case "1" => true
    case "0" => false
  }

  private def levels(field: String): Seq[Level] = opt(field).toSeq.flatMap(_.split(',')).map { level =>
    val Array(price, size) = level.split('@')
    Level(BigDecimal(price), BigDecimal(size))
  }

  private def wanted(request: Subscribe, flag: Subscribe => java.lang.Boolean) = Boolean.box(true) == flag(request)

  private val Arity = Map("quote" -> 5, "trade" -> 6, "aux" -> 8, "option" -> 13, "bond" -> 9, "status" -> 4)

  private def parse(fields: Vector[String]): Event = {
    val kind = fields(0)
    require(Arity.get(kind).exists(n => fields.size == n || kind == "status" && fields.size > n), s"bad $kind line")
    val instrument = fields(1)
    def update(message: (Int, Long, Subscribe) => Option[ServerMessage]) = Update(kind, instrument, message)
    kind match {
      case "quote" =>
        QuoteEvent(instrument, Book(flag(fields(2)), levels(fields(3)), levels(fields(4))))

      case "trade" =>
        val schedule = flag(fields(2))
        val Vector(price, size) = fields.slice(3, 5).map(BigDecimal(_))
        val side = opt(fields(5)).map(Trade.TradeSide.valueOf).getOrElse(Trade.TradeSide.UNSPECIFIED)
        update { (id, time, request) =>
          Some(new ServerMessage().setTrade(new Trade(id, time, price.bigDecimal.unscaledValue.longValueExact, price.scale,
            size.bigDecimal.unscaledValue.longValueExact, size.scale, schedule).setProviderTimestamp(time).setTradeSide(side)))
            .filter(_ => wanted(request, _.getSendTrades))
        }

      case "aux" =>
        val Vector(low, high, openInterest, close, open, volume) = fields.drop(2).map(opt(_).map(decimal).orNull)
        update { (id, time, request) =>
          Some(new ServerMessage().setAuxData(new AuxData(id, time).setLimitLow(low).setLimitHigh(high)
            .setOpenInterest(openInterest).setLastSessionClosePrice(close).setSessionOpenPrice(open)
            .setDailyTradingVolume(volume)))
            .filter(_ => wanted(request, _.getSendAuxData))
        }

      case "option" =>
        val schedule = flag(fields(2))
        val Vector(iv, delta, vega, theta, gamma, rho) = fields.slice(3, 9).map(opt(_).map(f => Double.box(f.toDouble)).orNull)
        val price = opt(fields(9)).map(decimal).orNull
        val Vector(forward, rate, volatility) = fields.drop(10).map(opt(_).map(f => Double.box(f.toDouble)).orNull)
        update { (id, time, request) =>
          def data = new OptionData(id, time, schedule).setProviderTimestamp(time).setImpliedVolatility(iv).setDelta(delta)
            .setVega(vega).setTheta(theta).setGamma(gamma).setRho(rho).setTheoreticalPrice(price)
          (request.getOptionDataLevel match {
            case Subscribe.OptionDataLevel.ODL_ALL =>
              Some(data.setImpliedForwardPrice(forward).setRiskFreeRate(rate).setVolatilityIndex(volatility))
            case Subscribe.OptionDataLevel.ODL_OPTION_SPECIFIC => Some(data)
            case _ => None
          }).map(new ServerMessage().setOptionData(_))
        }

      case "bond" =>
        val schedule = flag(fields(2))
        val Vector(dirty, accrued, coupon) = fields.slice(3, 6).map(opt(_).map(decimal).orNull)
        val nextCoupon = opt(fields(6)).map(d => Long.box(LocalDate.parse(d).atStartOfDay(UTC).toInstant.toEpochMilli)).orNull
        val Vector(yieldBid, yieldAsk) = fields.drop(7).map(opt(_).map(decimal).orNull)
        update { (id, time, request) =>
          Some(new ServerMessage().setBondData(new BondData(id, time, schedule).setProviderTimestamp(time)
            .setDirtyPrice(dirty).setAccruedInterest(accrued).setCouponPaymentAmount(coupon).setNextCouponDate(nextCoupon)
            .setYields(new Yield().setBid(yieldBid).setAsk(yieldAsk))))
            .filter(_ => wanted(request, _.getSendBondData))
        }

      case "status" =>
        val (active, schedule) = (flag(fields(2)), flag(fields(3)))
        val message = Some(fields.drop(4).mkString(" ")).filter(_.nonEmpty).orNull
        update((id, _, _) => Some(new ServerMessage().setFeedStatus(new FeedStatus(id, active, schedule).setMessage(message))))
    }
  }
}

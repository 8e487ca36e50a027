package com.velnelio.commons.utils.text

import org.joda.time.format.{ISODateTimeFormat, PeriodFormat}
import org.joda.time.{Period, ReadableInstant}

/**
 * The pp"..." interpolator: like s"..." but prints each argument readably.
 */
object PrettyPrinting {

  implicit class PP(val sc: StringContext) extends AnyVal {
    def pp(args: Any*): String = sc.s(args.map(prettyPrint): _*)
  }

  def prettyPrint(value: Any): String = value match {
    case None => "-"
    case Some(inner) => prettyPrint(inner)
    case decimal: java.math.BigDecimal => decimal.toPlainString
    case instant: ReadableInstant => ISODateTimeFormat.dateTime().print(instant)
    case period: Period => periodInWords(period)
    case seq: Seq[_] => seq.map(prettyPrint).mkString("[", ", ", "]")
    case other => String.valueOf(other)
  }

  /** Period(1500) gives "1.5 seconds": milliseconds are folded into the seconds. */
  private def periodInWords(period: Period): String = {
    val millis = period.getMillis
    val seconds = BigDecimal(period.getSeconds) + BigDecimal(millis) / 1000
    val rest = PeriodFormat.getDefault.print(period.withSeconds(0).withMillis(0))
    val secondsText = if (seconds == 0) "" else s"${seconds.bigDecimal.stripTrailingZeros.toPlainString} ${if (seconds == 1) "second" else "seconds"}"
    Seq(if (period.withSeconds(0).withMillis(0) == Period.ZERO) "" else rest, secondsText).filter(_.nonEmpty) match {
      case Seq() => "0 seconds"
      case parts => parts.mkString(" and ")
    }
  }
}

/*
 * Formats interpolated arguments for display. pp passes each argument through prettyPrint before
 * plain s-interpolation. prettyPrint recurses through options and sequences and gives decimals,
 * instants and periods readable text.
 */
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

  /**
   * Example: Some(Seq(None, 2)) prints as "[-, 2]", since each Option level is unwrapped and None
   * becomes a dash.
   */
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
    val seconds = BigDecimal(period.getSeconds) + BigDecimal(period.getMillis) / 1000
    val larger = period.withSeconds(0).withMillis(0)
    // The Joda words are split at their commas and "and", so the seconds part can join the list as
    // one more item.
    val parts = (if (larger == Period.ZERO) Seq() else PeriodFormat.getDefault.print(larger).split(", | and ").toSeq) ++
      (if (seconds == 0) Seq() else Seq(s"${seconds.bigDecimal.stripTrailingZeros.toPlainString} ${if (seconds == 1) "second" else "seconds"}"))
    // Example: 1 minute 1500 ms gives parts "1 minute" and "1.5 seconds", printed as "1 minute and
    // 1.5 seconds"; a zero period gives "0 seconds".
    if (parts.isEmpty) "0 seconds" else if (parts.size == 1) parts.head else parts.init.mkString(", ") + " and " + parts.last
  }
}

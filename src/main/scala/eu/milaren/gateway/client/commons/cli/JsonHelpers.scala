/*
 * Implicit helpers for spray-json. RichJsObject and RichJsValue read required fields and typed
 * values, throwing IllegalArgumentException naming the field or value on a mismatch. Implicit
 * conversions turn strings, decimals and Joda times into JsValues, and the opt variants map None
 * to JsNull.
 */
package eu.milaren.gateway.client.commons.cli

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import spray.json._

import scala.language.implicitConversions

/**
 * Reading the fields of a JSON command and writing the values of a JSON event. Timestamps are
 * written as ISO 8601 text in UTC.
 */
object JsonHelpers {
  /**
   * Printing in UTC gives the same text for the same instant, whatever zone the DateTime carries.
   */
  private val dateTimeFormat = ISODateTimeFormat.dateTime().withZoneUTC()

  implicit class RichJsObject(val obj: JsObject) extends AnyVal {
    def value(key: String): JsValue =
      obj.fields.getOrElse(key, throw new IllegalArgumentException(s"Missing field $key"))

    /**
     * An absent key gives None, while a JSON null that is present gives Some(JsNull).
     */
    def opt(key: String): Option[JsValue] = obj.fields.get(key)
  }

  implicit class RichJsValue(val value: JsValue) extends AnyVal {
    def string: String = value match {
      case JsString(s) => s
      case _ => throw new IllegalArgumentException(s"Expected a string, got $value")
    }

    def boolean: Boolean = value match {
      case JsBoolean(b) => b
      case _ => throw new IllegalArgumentException(s"Expected a boolean, got $value")
    }
  }

  implicit def stringToJs(value: String): JsValue = JsString(value)

  implicit def datetimeToJs(value: DateTime): JsValue = JsString(dateTimeFormat.print(value))

  implicit def decimalToJs(value: BigDecimal): JsValue = JsNumber(value)

  def optDecimalToJs(value: Option[BigDecimal]): JsValue = value.map(decimalToJs).getOrElse(JsNull)

  def optDatetimeToJs(value: Option[DateTime]): JsValue = value.map(datetimeToJs).getOrElse(JsNull)

  def optStringToJs(value: Option[String]): JsValue = value.map(stringToJs).getOrElse(JsNull)
}

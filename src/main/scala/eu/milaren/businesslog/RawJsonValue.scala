package eu.milaren.businesslog

import scala.util.parsing.json.{JSONArray, JSONFormat, JSONObject}

/**
 * A fragment of JSON text, kept as it is.
 */
case class RawJsonValue(json: String)

object RawJsonValue {

  /**
   * Renders a value as JSON: a string quoted and escaped, a JSONObject or JSONArray as its text.
   */
  def fromJsonWritable(value: Any): RawJsonValue = RawJsonValue(propsFormatter(value))

  /**
   * Writes a RawJsonValue verbatim and everything else as JSONFormat.defaultFormatter does.
   */
  val propsFormatter: JSONFormat.ValueFormatter = {
    case RawJsonValue(json) => json
    case o: JSONObject => o.toString(propsFormatter)
    case a: JSONArray => a.toString(propsFormatter)
    case other => JSONFormat.defaultFormatter(other)
  }
}

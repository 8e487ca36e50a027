package eu.milaren.businesslog

/**
 * A fragment of JSON text, kept as it is.
 */
case class RawJsonValue(json: String)

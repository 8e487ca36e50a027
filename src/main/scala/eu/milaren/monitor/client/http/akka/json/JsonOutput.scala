/*
 * Builds the JSON sent to the monitor from the Model types, using scala.util.parsing.json objects.
 * A whole module is rendered as a diff from an empty Module, so both paths go through
 * renderModuleDiff. Incidents and messages are flat objects tagged with the module name.
 */
package eu.milaren.monitor.client.http.akka.json

import eu.milaren.businesslog.RawJsonValue
import eu.milaren.monitor.client.http.akka.Model.{Incident, Indicator, Message, Module, Path}

import scala.util.parsing.json.{JSONArray, JSONObject}

/**
 * The JSON bodies sent to the monitor. A module is {"indicators": [...], "properties": {...}}, each
 * indicator carrying its path; a diff has the same shape, with removed indicators marked "removed".
 */
private[monitor] object JsonOutput {

  def renderModule(module: Module): JSONObject = renderModuleDiff(Module(), module)

  /**
   * Indicators changed or added in to, indicators of from missing in to, and properties changed.
   */
  def renderModuleDiff(from: Module, to: Module): JSONObject = {
    val changed = to.indicators.collect {
      // An indicator counts as changed when from has none at that path or has an unequal one;
      // equal indicators are left out.
      case (path, indicator) if !from.indicators.get(path).contains(indicator) => renderIndicator(path, indicator)
    }
    // Example: from holds paths a and b, to holds b and c; c is rendered in full, a is marked
    // removed, and b appears only if it differs.
    val removed = (from.indicators.keySet -- to.indicators.keySet).map(renderRemovedIndicator)
    // Only added or changed properties are reported here; a property dropped from to does not show
    // up at all.
    val properties = to.properties.filter { case (name, value) => !from.properties.get(name).contains(value) }
    // Merging the two maps gives one object with both keys, even when the indicator list and the
    // properties are empty.
    JSONObject(wrapIndicators(changed.toSeq ++ removed: _*).obj ++ wrapProperties(properties).obj)
  }

  def wrapIndicators(indicators: JSONObject*): JSONObject = JSONObject(Map("indicators" -> JSONArray(indicators.toList)))

  def renderIndicator(path: Path, indicator: Indicator): JSONObject = {
    val state = indicator.state
    JSONObject(Map(
      "path" -> JSONArray(path.toList),
      "type" -> indicator.`type`,
      "status" -> state.status.toString,
      "statusName" -> state.statusName,
      "statusType" -> state.statusType,
      "description" -> state.description,
      "timestamp" -> state.timestamp.toString
    ) ++ indicator.resourceId.map("resourceId" -> _))
  }

  def renderRemovedIndicator(path: Path): JSONObject = JSONObject(Map("path" -> JSONArray(path.toList), "removed" -> true))

  def wrapProperties(properties: Map[String, RawJsonValue]): JSONObject =
    JSONObject(Map("properties" -> JSONObject(properties)))

  def renderIncident(module: String, incident: Incident): JSONObject = JSONObject(Map(
    "module" -> module,
    "type" -> incident.`type`,
    "key" -> incident.key,
    "subject" -> incident.subject,
    "message" -> incident.message,
    "timestamp" -> incident.timestamp.toString
  ))

  def renderMessage(module: String, message: Message): JSONObject = JSONObject(Map(
    "module" -> module,
    "level" -> message.level.toString,
    "type" -> message.`type`,
    "subject" -> message.subject,
    "message" -> message.message,
    "timestamp" -> message.timestamp.toString
  ))
}

package eu.milaren.monitor.client

import eu.milaren.businesslog.RawJsonValue

trait MonitorClient {
  def indicator(clazz: String, resourceId: Option[String], path: String*): Indicator

  def indicator(clazz: String, path: String*): Indicator = indicator(clazz, None, path: _*)

  def reportIncident(`type`: String, key: String, subject: String, message: String): Unit

  def setProperty(name: String, value: RawJsonValue): Unit

  def shutdown(): Unit
}

/*
 * Gives the feed client an environment that needs no monitoring service: every monitor call
 * returns at once and changes nothing. Each instance has its own metric registry, so one client's
 * metrics stay apart from another's.
 */
package eu.milaren.feed.client

import com.codahale.metrics.MetricRegistry
import eu.milaren.bootstrap.Environment
import eu.milaren.businesslog.RawJsonValue
import eu.milaren.monitor.client.{Indicator, IndicatorStatus, MonitorClient}

/** A test-only Environment: a new metric registry and a monitor whose indicators do nothing. */
class TestEnvironment extends Environment {
  override val metrics = new MetricRegistry

  override val monitor: MonitorClient = new MonitorClient {
    override def indicator(clazz: String, resourceId: Option[String], path: String*): Indicator = new Indicator {
      // Returns the same indicator, so chained setStatus calls keep working.
      override def setStatus(status: IndicatorStatus, humanReadableStatus: String, message: String, statusType: String): Indicator = this

      override def remove(): Unit = ()
    }

    override def reportIncident(`type`: String, key: String, subject: String, message: String): Unit = ()

    override def setProperty(name: String, value: RawJsonValue): Unit = ()

    override def shutdown(): Unit = ()
  }
}

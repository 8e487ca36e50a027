package eu.milaren.monitor.client

import java.io.FileNotFoundException
import java.net.URL

import akka.actor.ActorSystem
import com.typesafe.config.{Config, ConfigFactory}
import eu.milaren.businesslog.RawJsonValue
import eu.milaren.stubs.MonitorStandIn
import org.junit.Assert._
import org.junit.{After, Test}
import spray.json._

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.io.Source

class MonitorClientTest {
  private var standIn = new MonitorStandIn(0)
  private val config = MonitorClientTest.config(standIn.port)
  private var systems = List(ActorSystem("monitor-test", config))
  /**
   * Lazy, so a test that builds its own clients never creates this one.
   */
  private lazy val client = MonitorClient(systems.head, config)

  @After def shutdown(): Unit = {
    systems.foreach(s => Await.ready(s.terminate(), 5.seconds))
    standIn.stop()
  }

  /** The module as the stand-in stores it, None while it has none. */
  private def stored: Option[JsObject] =
    try Some(Source.fromURL(new URL(s"http://127.0.0.1:${standIn.port}/api/v1/modules/m@h"), "UTF-8").mkString.parseJson.asJsObject)
    catch { case _: FileNotFoundException => None }

  private def indicator(path: String*): Option[JsObject] =
    // An indicator is matched by its path, stored as a JSON array of strings.
    stored.toSeq.flatMap(_.fields("indicators").asInstanceOf[JsArray].elements)
      .map(_.asJsObject).find(_.fields("path") == JsArray(path.map(JsString(_)): _*))

  private def incidentKeys: Seq[JsValue] =
    stored.toSeq.flatMap(_.fields("incidents").asInstanceOf[JsArray].elements).map(_.asJsObject.fields("key"))

  /**
   * Rechecks every 10 ms and fails once 5 seconds have passed.
   */
  private def eventually(what: String)(condition: => Boolean): Unit = {
    val deadline = 5.seconds.fromNow
    while (!condition) {
      if (deadline.isOverdue()) fail(s"Timed out waiting for $what")
      Thread.sleep(10)
    }
  }

  @Test def indicatorsAndPropertiesReachTheMonitor(): Unit = {
    val connection = client.indicator("feed.connection", Some("url"), "connections", "url")
    connection.setStatus(IndicatorStatus.OK, "Connected", "up", "ok")
    eventually("the snapshot")(indicator("connections", "url").exists(_.fields("status") == JsString("OK")))

    connection.setStatus(IndicatorStatus.ERROR, "Disconnected", "down", "failed")
    client.setProperty("javaManagementUrl", RawJsonValue.fromJsonWritable("service:jmx:jmxmp://h:1"))
    val failures = client.indicator("feed-client.failing-feeds", "connections", "failures")
    failures.setStatus(IndicatorStatus.ERROR, "1 failing feeds", "f", "failed")
    // The failing-feeds indicator was created without a resource id, so its stored JSON must have
    // no resourceId field.
    eventually("the deltas") {
      stored.exists(_.fields("properties") == JsObject("javaManagementUrl" -> JsString("service:jmx:jmxmp://h:1"))) &&
        indicator("connections", "url").exists(_.fields("statusName") == JsString("Disconnected")) &&
        indicator("connections", "failures").exists(i => i.fields("type") == JsString("feed-client.failing-feeds") && !i.fields.contains("resourceId"))
    }

    failures.remove()
    eventually("the removal")(indicator("connections", "failures").isEmpty)
    assertTrue(indicator("connections", "url").isDefined)
  }

  @Test def aConflictBringsAFreshSnapshot(): Unit = {
    // The first instance syncs slowly, so the other's state stays stored between its ticks.
    val slow = ConfigFactory.parseString("milaren.monitor.heartbeat-interval = 500ms").withFallback(config)
    val first = ActorSystem("monitor-test-first", slow)
    val other = ActorSystem("monitor-test-other", config)
    systems = first :: other :: systems
    MonitorClient(first, slow).indicator("c", "first").setStatus(IndicatorStatus.OK, "ok", "", "ok")
    eventually("the first client's snapshot")(indicator("first").isDefined)

    // Another instance of the same module replaces the stored state and its ETag.
    MonitorClient(other, config).indicator("c", "second").setStatus(IndicatorStatus.OK, "ok", "", "ok")
    eventually("the second client's snapshot")(indicator("second").isDefined && indicator("first").isEmpty)
    Await.ready(other.terminate(), 5.seconds)

    // With the other system stopped, the first client's next sync meets the changed stored state
    // and sends a full snapshot again, holding only its own indicator.
    eventually("the first client's new snapshot")(indicator("first").isDefined && indicator("second").isEmpty)
  }

  @Test def incidentsAreDeliveredAlsoWhenReportedWhileTheMonitorIsDown(): Unit = {
    client.reportIncident("feed", "one", "subject", "message")
    eventually("the incident")(incidentKeys == Seq(JsString("one")))

    val port = standIn.port
    standIn.stop()
    // A few failed heartbeats put the client offline, so the next incident is kept.
    Thread.sleep(300)
    client.reportIncident("feed", "two", "subject", "message")
    standIn = new MonitorStandIn(port)
    eventually("the kept incident")(incidentKeys == Seq(JsString("two")))
  }
}

object MonitorClientTest {
  /**
   * The 50 ms heartbeat keeps the polls short, and host h with module m give the m@h path that
   * stored reads.
   */
  def config(port: Int): Config = ConfigFactory.parseString(
    s"""milaren.monitor.url = "http://127.0.0.1:$port/"
       |milaren.monitor.heartbeat-interval = 50ms
       |milaren.app { host = h, module = m }
       |""".stripMargin).withFallback(ConfigFactory.load())
}

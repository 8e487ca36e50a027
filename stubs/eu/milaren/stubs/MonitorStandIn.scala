// The monitor server stand-in: a small HTTP server on 127.0.0.1 keeping in memory what the monitor
// client sends under /api/v1/. PUT modules/<module> stores a snapshot and answers its ETag; POST
// modules/<module> applies a delta when If-Match names the current ETag, else answers 409; POST
// incidents and POST messages record them; GET modules/<module> shows the stored module with its
// incidents and messages. Bodies may be gzip-encoded. Run: MonitorStandIn PORT
package eu.milaren.stubs

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.zip.GZIPInputStream

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import spray.json._
import spray.json.DefaultJsonProtocol._

import scala.io.Source

class MonitorStandIn(requestedPort: Int) {
  import MonitorStandIn._

  // Handlers run one at a time on the server's own thread, so the state needs no locking.
  private var modules = Map.empty[String, Module]
  private var incidents = Map.empty[String, Vector[JsValue]]
  private var messages = Map.empty[String, Vector[JsValue]]
  private var lastTag = 0

  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0)
  server.createContext("/api/v1/", (exchange: HttpExchange) => try handle(exchange) finally exchange.close())
  server.start()

  def port: Int = server.getAddress.getPort

  def stop(): Unit = server.stop(0)

  private def handle(exchange: HttpExchange): Unit = {
    val body = readBody(exchange)
    val path = exchange.getRequestURI.getPath.stripPrefix("/api/v1/").split("/", 2).toList
    (exchange.getRequestMethod, path) match {
      case ("PUT", List("modules", name)) =>
        val module = Module(nextTag(), Map.empty, Map.empty).applied(body.asJsObject)
        modules += name -> module
        reply(exchange, 200, Some(module.tag))

      case ("POST", List("modules", name)) =>
        val ifMatch = Option(exchange.getRequestHeaders.getFirst("If-Match"))
        modules.get(name) match {
          case Some(module) if ifMatch.contains(module.tag) =>
            val updated = module.applied(body.asJsObject).copy(tag = nextTag())
            modules += name -> updated
            reply(exchange, 200, Some(updated.tag))
          case _ =>
            reply(exchange, 409)
        }

      case ("POST", List("incidents")) =>
        incidents = record(incidents, body)
        reply(exchange, 200)

      case ("POST", List("messages")) =>
        messages = record(messages, body)
        reply(exchange, 200)

      case ("GET", List("modules", name)) if modules.contains(name) =>
        val m = modules(name)
        val json = JsObject(
          "etag" -> JsString(m.tag),
          "indicators" -> JsArray(m.indicators.values.toVector),
          "properties" -> JsObject(m.properties),
          "incidents" -> JsArray(incidents.getOrElse(name, Vector.empty)),
          "messages" -> JsArray(messages.getOrElse(name, Vector.empty))
        )
        val bytes = json.prettyPrint.getBytes(UTF_8)
        exchange.getResponseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.length)
        exchange.getResponseBody.write(bytes)

      case _ =>
        reply(exchange, 404)
    }
  }

  private def nextTag(): String = {
    lastTag += 1
    "\"" + lastTag + "\""
  }

  private def record(store: Map[String, Vector[JsValue]], body: JsValue): Map[String, Vector[JsValue]] = {
    val module = body.asJsObject.fields("module").convertTo[String]
    store + (module -> (store.getOrElse(module, Vector.empty) :+ body))
  }

  private def readBody(exchange: HttpExchange): JsValue = {
    val gzipped = "gzip".equalsIgnoreCase(exchange.getRequestHeaders.getFirst("Content-Encoding"))
    val in = if (gzipped) new GZIPInputStream(exchange.getRequestBody) else exchange.getRequestBody
    val text = Source.fromInputStream(in, "UTF-8").mkString
    if (text.trim.isEmpty) JsObject.empty else text.parseJson
  }

  private def reply(exchange: HttpExchange, status: Int, etag: Option[String] = None): Unit = {
    etag.foreach(exchange.getResponseHeaders.set("ETag", _))
    exchange.sendResponseHeaders(status, -1)
  }
}

object MonitorStandIn {

  /** Indicators by their path; a delta's indicator marked "removed" drops the one at its path. */
  private case class Module(tag: String, indicators: Map[JsValue, JsValue], properties: Map[String, JsValue]) {
    def applied(change: JsObject): Module = {
      val indicatorChanges = change.fields.get("indicators").map(_.asInstanceOf[JsArray].elements).getOrElse(Vector.empty)
      val newIndicators = indicatorChanges.foldLeft(indicators) { (all, indicator) =>
        val fields = indicator.asJsObject.fields
        if (fields.get("removed").contains(JsTrue)) all - fields("path")
        else all + (fields("path") -> indicator)
      }
      val newProperties = change.fields.get("properties").map(_.asJsObject.fields).getOrElse(Map.empty)
      copy(indicators = newIndicators, properties = properties ++ newProperties)
    }
  }

  def main(args: Array[String]): Unit = {
    val standIn = new MonitorStandIn(args(0).toInt)
    println(s"Monitor stand-in listening on http://127.0.0.1:${standIn.port}/")
  }
}

package eu.milaren.gateway.client.commons.cli

import java.io.{BufferedReader, InputStreamReader}
import java.nio.charset.StandardCharsets

import eu.milaren.gateway.client.commons.cli.JsonHelpers._
import spray.json._

import scala.collection.immutable.ListMap
import scala.util.control.NonFatal

/**
 * JSON lines over the standard streams: commands in, one object a line named by its "command"
 * field; events out, one object a line named by its "event" field. The streams are taken when the
 * pipe is made.
 */
class Pipe {
  private val in = System.in
  private val out = System.out

  /**
   * Returns when standard input ends. A failing line is reported as an error and reading goes on.
   */
  def handleCommands(handler: PartialFunction[(String, JsObject), Unit]): Unit = {
    val reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))
    Iterator.continually(reader.readLine()).takeWhile(_ != null).filter(_.trim.nonEmpty).foreach { line =>
      try {
        val msg = line.parseJson.asJsObject
        val name = msg.value("command").string
        handler.applyOrElse((name, msg), (_: (String, JsObject)) => reportError(s"Unknown command $name"))
      } catch {
        case NonFatal(e) => reportError(Option(e.getMessage).getOrElse(e.toString))
      }
    }
  }

  /** Called from any thread; each event is written as one whole line. */
  def reportEvent(name: String, fields: Map[String, JsValue]): Unit = {
    val line = JsObject(ListMap[String, JsValue]("event" -> name) ++ fields).compactPrint
    out.synchronized {
      out.println(line)
      out.flush()
    }
  }

  def reportError(message: String): Unit = reportEvent("error", Map("message" -> message))
}

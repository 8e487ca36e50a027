/*
 * Sends module snapshots, deltas, incidents and messages to a remote monitoring HTTP API through a
 * pooled Apache HTTP client, running each blocking call as a Future on the typed actor's
 * dispatcher. Each send method builds a PUT or POST under the /api/v1/ base, renders its payload
 * to JSON (gzip-compressed when the settings ask for it) and executes it with a handler from the
 * companion object. Those handlers discard the body, map the status to a CommandResponse, or also
 * capture the ETag header. The client is shared by all calls and closed when the actor stops.
 */
package eu.milaren.monitor.client.http.akka

import java.net.URI

import akka.event.{ LogSource, Logging, LoggingAdapter }
import eu.milaren.monitor.client.http.akka.AkkaClient.ClientSettings
import eu.milaren.monitor.client.http.akka.RemoteMonitor.{ CommandResponse, DeltaPayload, ETagged, IncidentPayload, MessagePayload, Ok, SnapshotRequired, StatePayload }
import eu.milaren.monitor.client.http.akka.json.JsonOutput
import org.apache.http.{ HttpEntity, HttpResponse, HttpStatus }
import org.apache.http.client.{ HttpResponseException, ResponseHandler }
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.entity.GzipCompressingEntity
import org.apache.http.client.methods.{ HttpPost, HttpPut }
import org.apache.http.entity.{ ContentType, StringEntity }
import org.apache.http.impl.client.{ BasicResponseHandler, CloseableHttpClient, HttpClients }
import org.apache.http.util.EntityUtils
import akka.actor.TypedActor

import scala.concurrent.Future
import scala.util.parsing.json.JSONType
import scala.util.{ Failure, Success }
import eu.milaren.businesslog.RawJsonValue

private[monitor] class ApacheRemoteMonitor(settings: ClientSettings) extends RemoteMonitor with TypedActor.PostStop {
  import ApacheRemoteMonitor._

  implicit private val context = TypedActor.context
  implicit private val dispatcher = context.dispatcher

  private val log: LoggingAdapter = Logging(context.system, this)(
    new LogSource[ApacheRemoteMonitor] { override def genString(t: ApacheRemoteMonitor) = TypedActor.context.self.path.toString }
  )

  private val client: CloseableHttpClient = {
    // The one timeout value bounds the wait for a pooled connection, the connect, and each socket
    // read.
    val requestTimeoutMillis = settings.requestTimeout.toMillis.toInt
    HttpClients.custom
      .setDefaultRequestConfig(RequestConfig.custom()
        .setConnectionRequestTimeout(requestTimeoutMillis)
        .setConnectTimeout(requestTimeoutMillis)
        .setSocketTimeout(requestTimeoutMillis)
        .build())
      .setMaxConnTotal(settings.maxConnections)
      .setMaxConnPerRoute(settings.maxConnections).build()
  }

  private val baseUri = new URI(settings.baseUrl)
  private def resolveWithApi(path: String, version: String) = baseUri.resolve(s"/api/$version/").resolve(path)

  private val incidentsUri = resolveWithApi("incidents", "v1")
  /**
   * The trailing slash lets the module name be appended later: resolving "core" gives
   * ".../modules/core", whereas without the slash it would replace "modules".
   */
  private val moduleUri = resolveWithApi("modules/", "v1")
  private val messagesUri = resolveWithApi("messages", "v1")

  private def renderJson(json: JSONType): HttpEntity = {
    val raw = new StringEntity(json.toString(RawJsonValue.propsFormatter), ContentType.APPLICATION_JSON)
    if (compressRequests) new GzipCompressingEntity(raw)
    else raw
  }

  // Runs the request asynchronously and logs a missing snapshot ETag or a failure
  private def wrap[T](body: => T): Future[T] = Future(body).andThen {
    // Only a Unit result wrapped in ETagged matches, which is the snapshot call; incident and
    // message calls return a bare Unit.
    case Success(ETagged((), None)) => log.warning("Got snapshot response without ETag")
    case Failure(cause) => log.warning("Request failed: {}", cause)
  }

  def sendSnapshot(module: String, snapshot: StatePayload): Future[ETagged[Unit]] = wrap {
    val req = new HttpPut(moduleUri.resolve(module))
    req.setEntity(renderJson(JsonOutput.renderModule(snapshot)))
    client.execute(req, etaggedHandler(UnitResponseHandler))
  }
  def sendDelta(module: String, delta: DeltaPayload): Future[ETagged[CommandResponse]] = wrap {
    val req = new HttpPost(moduleUri.resolve(module))
    req.setEntity(renderJson(delta.value.render))
    // Without a tag no If-Match header is sent, so the delta is applied unconditionally.
    delta.tag.foreach(req.addHeader("If-Match", _))
    client.execute(req, etaggedHandler(CommandResponseHandler))
  }
  def sendIncident(module: String, incident: IncidentPayload): Future[Unit] = wrap {
    val req = new HttpPost(incidentsUri)
    req.setEntity(renderJson(JsonOutput.renderIncident(module, incident)))
    client.execute(req, UnitResponseHandler)
  }
  def sendMessage(module: String, message: MessagePayload): Future[Unit] = wrap {
    val req = new HttpPost(messagesUri)
    req.setEntity(renderJson(JsonOutput.renderMessage(module, message)))
    client.execute(req, UnitResponseHandler)
  }

  def compressRequests = settings.compressRequests

  // The pooled connections are released when the typed actor stops.
  override def postStop(): Unit = client.close()

}

private[monitor] object ApacheRemoteMonitor {

  def etaggedHandler[T](handler: ResponseHandler[T]): ResponseHandler[ETagged[T]] =
    new ResponseHandler[ETagged[T]] {
      override def handleResponse(response: HttpResponse): ETagged[T] = {
        // The inner handler runs first, so on an error status its exception propagates and no ETag
        // is read.
        val result = handler.handleResponse(response)
        val etag = Option(response.getFirstHeader("ETag")).map(_.getValue)
        ETagged(result, etag)
      }
    }

  object UnitResponseHandler extends ResponseHandler[Unit] {
    /**
     * BasicResponseHandler throws HttpResponseException for any status of 300 or above; on success
     * it reads the body as a string, which is then discarded.
     */
    override def handleResponse(response: HttpResponse): Unit = (new BasicResponseHandler).handleResponse(response)
  }

  object CommandResponseHandler extends ResponseHandler[CommandResponse] {
    override def handleResponse(response: HttpResponse): CommandResponse = {
      // Consuming the entity before the status check releases the connection back to the pool even
      // when the match below throws.
      EntityUtils.consume(response.getEntity)
      val statusLine = response.getStatusLine
      statusLine.getStatusCode match {
        // For example, 204 / 100 == 2 gives Ok, 409 gives SnapshotRequired, and 500 throws.
        case code if code / 100 == 2 => Ok
        // conflict means the server needs a full snapshot first
        case HttpStatus.SC_CONFLICT => SnapshotRequired
        case _ => throw new HttpResponseException(statusLine.getStatusCode, statusLine.getReasonPhrase)
      }
    }
  }
}

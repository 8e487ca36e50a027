/*
 * An actor serving as the monitor client, configured from MonitorClientSettings or given directly.
 * It creates child actors for handles, sync and notifications, plus a typed RemoteMonitor wrapped
 * in a RemoteModule that the sync and notification children share; receive routes each message by
 * type to one child.
 */
package eu.milaren.monitor.client.http.akka

import scala.concurrent.duration.DurationInt
import scala.concurrent.duration.FiniteDuration

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory

import akka.actor.Actor
import akka.actor.ActorLogging
import akka.actor.Props
import akka.actor.TypedActor
import eu.milaren.monitor.client.http.MonitorClientSettings

private[monitor] object AkkaClient {
  object ClientSettings {
    /**
     * Config defaults to ConfigFactory.load(); the case-class defaults are bypassed since every
     * field is taken from the config.
     */
    def fromConfig(config: Config = ConfigFactory.load()): ClientSettings = {
      val extracted = new MonitorClientSettings(config)
      ClientSettings(
        extracted.fullModuleName,
        extracted.url,
        extracted.heartbeatInterval,
        extracted.maxConnections,
        extracted.compressRequests,
        extracted.requestTimeout
      )
    }
  }

  case class ClientSettings(
    module: String,
    baseUrl: String,
    heartbeatInterval: FiniteDuration = 5.seconds,
    maxConnections: Int = 5,
    compressRequests: Boolean = true,
    requestTimeout: FiniteDuration = 10.seconds) {
    // Fails construction with IllegalArgumentException on an empty base URL.
    require(baseUrl.nonEmpty, "Monitor url should be non-empty")
  }

  def apply(settings: ClientSettings) = Props(classOf[AkkaClient], settings)
}

/**
 * Monitor client that uses Akka actors
 */
private[monitor] class AkkaClient(settings: AkkaClient.ClientSettings) extends Actor with ActorLogging {

  val handleRegistry = context.actorOf(Props[HandleRegistry], "handles")

  /**
   * Remote calls run on the dispatcher named milaren.monitor.http.dispatcher, not the default one.
   */
  val remoteMonitor = TypedActor(context).typedActorOf(
    RemoteMonitor(settings).withDispatcher("milaren.monitor.http.dispatcher"),
    "remote")

  val remote = new RemoteModule(settings.module, remoteMonitor)

  val syncHandler = context.actorOf(
    SyncHandler(remote, settings.heartbeatInterval),
    "syncHandler")

  val notifications = context.actorOf(
    NotificationHandler(remote),
    "notifications")

  import HandleRegistry._
  import Model._
  import StateDiffs.StateDiff
  import SyncHandler._

  override def preStart(): Unit = {
    log.info("Starting monitor client with remote {}", settings.baseUrl)
  }

  /**
   * State diffs and status and notification messages are forwarded, keeping the original sender;
   * handle messages use tell, so the registry sees this actor as sender.
   */
  def receive: Receive = {
    // State
    case m: StateDiff => syncHandler forward m

    // Handles
    case m: RegisterHandle => handleRegistry ! m
    case m: FromHandle => handleRegistry ! m
    case m: RemoveHandle => handleRegistry ! m

    // Status
    case m @ (RemoteOffline | RemoteOnline) => notifications forward m

    // Notifications
    case m: Message => notifications forward m
    case i: Incident => notifications forward i
  }

  /**
   * Unmatched messages are only logged as warnings.
   */
  override def unhandled(message: Any): Unit = {
    log.warning("Unhandled: {}", message)
  }
}

/*
 * Delivers monitor messages and incidents to a RemoteModule, switching between buffering and
 * sending on RemoteOffline and RemoteOnline notices. The actor starts offline and keeps everything
 * in memory until the remote is reported online; it then replays the buffer to itself. A delivery
 * future that fails with a recoverable error comes back as a Retry message. Online, the Retry is
 * rescheduled after retryDelay; offline, it is pushed back into the stash.
 */
package eu.milaren.monitor.client.http.akka

import org.apache.http.client.HttpResponseException
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Success, Failure}
import akka.actor._

private[monitor] class NotificationHandler(remote: RemoteModule) extends Actor with ActorLogging {
    import NotificationHandler._
    import SyncHandler.{ RemoteOffline, RemoteOnline }
    import context.dispatcher

    val retryDelay = 10.seconds
    /**
     * Zero or a negative value turns both size checks off, so the stashes grow without limit.
     */
    val capacity = context.system.settings.config.getInt("milaren.monitor.notifications-mailbox.stash-capacity")

    var theStash = Vector.empty[Model.Message]
    /**
     * Keyed by (type, key), so a newer incident replaces a stashed one with the same pair; two
     * ("disk", "a") incidents leave only the later one.
     */
    var incidentStash = Map.empty[(String, String), Model.Incident]

    def stash(msg: Model.Message) {
        if (capacity > 0 && theStash.size >= capacity)
            log.error("Stash full, dropping {}", msg)
        else
            theStash :+= msg
    }

    def stash(incident: Model.Incident) {
        if (capacity > 0 && incidentStash.size >= capacity)
            log.error("Stash full, dropping {}", incident)
        else
            incidentStash += (incident.`type`, incident.key) → incident
    }

    /**
     * Called right after the switch to online, so the re-sent messages are handled by online and
     * go to the remote; they queue behind whatever is already in the mailbox.
     */
    def unstashAll() {
        theStash foreach { self ! _ }
        theStash = Vector.empty
        incidentStash.values foreach { self ! _ }
        incidentStash = Map.empty
    }

    def receive = offline
    def offline: Receive = {
        case msg: Model.Message ⇒
            stash(msg)
            log.debug("Offline: stashing {}", msg)

        case incident: Model.Incident ⇒
            stash(incident)
            log.debug("Offline: stashing {}", incident)

        case Retry(msg, _) ⇒
            // The cause is dropped; the bare message comes back through offline and is stashed,
            // subject to capacity.
            self ! msg // goes back to the stash
            log.debug("Offline: stashing retried {}", msg)

        case RemoteOffline ⇒
        case RemoteOnline  ⇒ becomeOnline()
    }

    def online: Receive = {
        case msg: Model.Message ⇒
            runAndRecover(msg) { remote sendMessage msg }

        case incident: Model.Incident ⇒
            runAndRecover(incident) { remote sendIncident incident }

        case Retry(msg, _) ⇒
            // If the actor has gone offline by the time the message comes back, it is stashed
            // instead of sent.
            context.system.scheduler.scheduleOnce(retryDelay, self, msg)
            log.debug("Retrying {} in {}", msg, retryDelay)

        case RemoteOffline ⇒ becomeOffline()
        case RemoteOnline  ⇒
    }

    def runAndRecover(msg: Any)(body: ⇒ Future[Any]) {
        // The callback runs on the dispatcher outside message handling, so it touches no actor
        // state and reports only through log and a message to self.
        body onComplete {
            case Success(_) ⇒
                log.debug("Delivered: {}", msg)

            case Failure(CanRecover(cause)) ⇒
                log.error(cause, "Didn't deliver to live monitor: {}", msg)
                self ! Retry(msg, cause)

            case Failure(e) ⇒
                log.error(e, "Unrecoverable failure")
        }
    }

    def becomeOffline() {
        context.become(offline)
    }

    def becomeOnline() {
        context.become(online)
        unstashAll()
    }

    /**
     * Replaces Akka's default, which would publish an UnhandledMessage event, with a warning log.
     */
    override def unhandled(message: Any) = log.warning("Unhandled: {}", message)
}

private[monitor] object NotificationHandler {
    def apply(remote: RemoteModule): Props = {
        // Uses the same config section that stash-capacity is read from.
        Props(classOf[NotificationHandler], remote)
            .withMailbox("milaren.monitor.notifications-mailbox")
    }

    object CanRecover {
        def unapply(e: Throwable) = e match {
            // Client errors are final: 404 / 100 is 4, so it is dropped, while 503 or any non-HTTP
            // exception is retried.
            case h: HttpResponseException if h.getStatusCode / 100 == 4 ⇒ None
            case _ ⇒ Some(e)
        }
    }

    case class Retry(message: Any, cause: Throwable)
}

/*
 * Implements MonitorClient by turning each call into a message to one client actor, built by apply
 * from the given settings. Indicators are handles: the actor is told to register a handle when it
 * is created. Each status change or removal is then wrapped in FromHandle together with the handle
 * itself. Shutdown simply sends Kill to that actor.
 */
package eu.milaren.monitor.client.http.akka

import MonitorAkkaClient._
import eu.milaren.businesslog.RawJsonValue
import eu.milaren.monitor.client._
import eu.milaren.monitor.client.http.akka.AkkaClient.ClientSettings
import akka.actor._

private[monitor] class MonitorAkkaClient(clientActor: ActorRef) extends MonitorClient {
    def indicator(clazz: String, resourceId: Option[String], path: String*): Indicator = {
        val handle = new IndicatorHandle(clientActor, clazz, resourceId, path)
        // The registration message is sent before the handle is returned, so it goes out ahead of
        // any update the caller then makes through the handle.
        clientActor ! HandleRegistry.RegisterHandle(handle)
        handle
    }

    def reportIncident(`type`: String, key: String, subject: String, message: String) {
        clientActor ! Model.Incident(`type`, key, subject, message)
    }

    def setProperty(name: String, value: RawJsonValue) {
        clientActor ! StateDiffs.SetProperty(name, value)
    }

    def shutdown() {
        // Kill is queued like any other message, so calls sent before it are still in the mailbox
        // ahead of it; the actor's supervisor decides what follows the resulting
        // ActorKilledException.
        clientActor ! Kill
    }
}

private[monitor] object MonitorAkkaClient {
    def apply(settings: ClientSettings, actorName: Option[String] = Some("monitor-client"))
             (implicit refFactory: ActorRefFactory): MonitorClient =
    {
        // With a name, actorOf fails if a sibling under the same factory already has that name, so
        // a second client in one factory needs a different name or None.
        val clientActor = actorName match {
            case Some(name) ⇒ refFactory.actorOf(AkkaClient(settings), name)
            case None       ⇒ refFactory.actorOf(AkkaClient(settings))
        }
        new MonitorAkkaClient(clientActor)
    }

    private class IndicatorHandle(client: ActorRef, clazz: String, resourceId: Option[String], path: Seq[String])
        extends Indicator with HandleRegistry.Handle
    {
        override def id = path

        private def sendCommand(command: AnyRef) {
            client ! HandleRegistry.FromHandle(this, command)
        }

        def setStatus(status: IndicatorStatus, humanReadableStatus: String, message: String, statusType: String) = {
            sendCommand(StateDiffs.IndicatorUpdate(path, Model.Indicator(clazz, resourceId,
                Model.IndicatorState(status, humanReadableStatus, statusType, message))))
            // Returns the handle itself so that status calls can be chained.
            this
        }

        def remove() {
            sendCommand(StateDiffs.IndicatorRemoval(path))
            // The removal diff is sent while the handle is still registered; only after that is
            // its unregistration sent.
            client ! HandleRegistry.RemoveHandle(this)
        }
    }
}

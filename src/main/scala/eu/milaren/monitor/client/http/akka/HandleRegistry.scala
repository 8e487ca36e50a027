/*
 * Keeps, inside an actor, the latest registered handle for each id, so only that exact handle
 * instance can remove its entry or have its commands sent back to the sender.
 */
package eu.milaren.monitor.client.http.akka

import akka.actor.ActorLogging

private[monitor] object HandleRegistry {
  trait Handle {
    def id: Seq[String]
  }
  case class RegisterHandle(handle: Handle)
  case class RemoveHandle(handle: Handle)
  case class FromHandle(handle: Handle, command: Any)
}

private[monitor] class HandleRegistry extends akka.actor.Actor with ActorLogging {
  import HandleRegistry._

  var handles: Map[Seq[String], Handle] = Map()

  override def receive = {
    case RegisterHandle(handle) =>
      // Reference inequality finds a different instance under the same id; the new handle still
      // replaces it.
      if (handles.get(handle.id).exists(_ ne handle)) {
        log.warning("Duplicate handles, now using {} -> {}", handle.id, handle)
      }

      log.debug("Registering handle {} -> {}", handle.id, handle)
      handles += handle.id -> handle
    case RemoveHandle(handle) =>
      handles.get(handle.id) match {
        // A stale handle whose id was re-registered cannot remove the newer entry.
        case Some(stored) if stored eq handle =>
          handles -= handle.id
        case _ =>
          log.warning("Not removing {} -> {}", handle.id, handle)
      }
    case FromHandle(handle, command) =>
      handles.get(handle.id) match {
        case Some(stored) if stored eq handle =>
          // The command is returned to whoever sent FromHandle, not to the handle.
          sender() ! command
        case Some(mismatch) =>
          log.warning("Got command from handle {}, expected {}, dropping {}", handle, mismatch, command)
        case None =>
          log.warning("Got command from unknown handle {}, dropping {}", handle, command)
      }
  }
}

/*
 * Keeps a remote module in step with a locally built ModuleState through a two-state FSM.
 * StateDiff messages update the local state in either state. Each Tick while Idle sends a full
 * snapshot when no remote state is known, and otherwise a diff against the last acknowledged
 * remote state. The reply is piped back to self. Each return to Idle rearms the tick and reports
 * RemoteOnline or RemoteOffline to the parent.
 */
package eu.milaren.monitor.client.http.akka

import scala.concurrent.duration._
import akka.actor._
import akka.pattern._

import eu.milaren.monitor.client.http.akka.RemoteMonitor._
import eu.milaren.monitor.client.http.akka.StateDiffs._

object SyncHandler {
  /**
   * Constructs an instance of SyncHandler, wrapped in Akka Props
   */
  def apply(remote : RemoteModule, tickRate : FiniteDuration) : Props =
    Props(classOf[SyncHandler], remote, tickRate)

  type RemoteState = ETagged[ModuleState]
  case object Tick
  case object Reset
  case class Synced(remoteState : RemoteState)
  // Sent to parent actor, if remote endpoint becomes online.
  case object RemoteOnline
  // Sent to parent actor, if remote endpoint becomes offline.
  case object RemoteOffline

  sealed trait SyncState
  case object Idle extends SyncState
  case object RequestInProgress extends SyncState
}

/**
 * This actor sends an updated module state to a remote side using given
 * RemoteModule handler.
 */
class SyncHandler(remote : RemoteModule, tickRate : FiniteDuration)
extends Actor
with LoggingFSM[SyncHandler.SyncState, (ModuleState, Option[SyncHandler.RemoteState])] {
  import context.dispatcher
  import SyncHandler._

  startWith(Idle, (Model.Module(), None))

  when(Idle) {
    case Event(Tick, (local, remoteState)) =>
      remoteState match {
        case None =>
          remote.sendSnapshot(local).map {
            tagged => Synced(ETagged(local, tagged.tag))
          } pipeTo self

        case Some(tagged) =>
          // The diff starts from the value the remote last acknowledged, so local changes made
          // during an earlier request are included.
          remote.sendDelta(ETagged(FullDiff(tagged.value, local), tagged.tag)).map {
            case ETagged(Ok, tag) => Synced(ETagged(local, tag))
            case ETagged(SnapshotRequired, _) => Reset
          } pipeTo self
      }
      goto(RequestInProgress)
  }

  when(RequestInProgress) {
    case Event(Synced(newRemoteState), (local, _)) =>
      goto(Idle) using (local, Some(newRemoteState))

    case Event(Reset, (local, _)) =>
      // Dropping the remote state and ticking at once makes the next send a full snapshot without
      // waiting for the timer.
      self ! Tick
      goto(Idle) using (local, None)

    // A failed future counts as offline, and the next tick retries with a snapshot.
    case Event(Status.Failure(_), (local, _)) =>
      goto(Idle) using (local, None)
  }

  whenUnhandled {
    case Event(diff : StateDiff, (local, remoteState)) =>
      stay using (diff(local), remoteState)
  }

  onTransition {
    case _ -> Idle => setTimer("ticks", Tick, tickRate, false)
    case Idle -> _ => cancelTimer("ticks")
  }

  onTransition {
    case _ -> Idle => nextStateData match {
      case (_, None) => context.parent ! RemoteOffline
      case (_, Some(_)) => context.parent ! RemoteOnline
    }
  }

  initialize()
  // initialize() fires no transition for the starting state, so the first tick is armed here.
  setTimer("ticks", Tick, tickRate, false)
}

/*
 * Describes changes to a module's state as values that can both update a ModuleState and render
 * themselves as JSON through the JsonOutput helpers. Each case changes one part: the whole module,
 * one indicator or one property, while Heartbeat changes nothing and renders an empty object.
 */
package eu.milaren.monitor.client.http.akka

import scala.util.parsing.json.JSONObject
import eu.milaren.monitor.client.http.akka.Model.Indicator
import eu.milaren.monitor.client.http.akka.Model.Path
import eu.milaren.monitor.client.http.akka.json.JsonOutput._
import eu.milaren.businesslog.RawJsonValue

private[monitor] object StateDiffs {
	type ModuleState = Model.Module

	/**
	 * An instance of this type represents difference between two states. There are several
	 * classes-cases that allow to transform state by parts.
	 */
	sealed trait StateDiff {
		/**
		  * Produce new state by applying diff to given state
		  */
		def apply(state: ModuleState): ModuleState

		/**
		 * Render this diff into json object
		 */
		def render: JSONObject
	}

	case object Heartbeat extends StateDiff {
		def apply(state: ModuleState): ModuleState = state
		val render = JSONObject(Map())
	}

	case class FullDiff(from: ModuleState, to: ModuleState) extends StateDiff {
		/**
		 * Ignores the given state and replaces it outright, while render compares from with to.
		 */
		def apply(state: ModuleState): ModuleState = to
		def render = renderModuleDiff(from, to)
	}

	case class IndicatorUpdate(path: Path, indicator: Indicator) extends StateDiff {
		def apply(state: ModuleState): ModuleState = state.indicators.get(path) match {
			// Returns the state untouched when only the timestamp differs, so the stored indicator
			// keeps its older timestamp.
			case Some(same) if isSame(same) => state
			case _ => state.copy(indicators = state.indicators + (path -> indicator))
		}

		def render = wrapIndicators(renderIndicator(path, indicator))

		/**
		 * Copies the new timestamp into the old state before comparing, so a change of timestamp
		 * alone never counts as a difference.
		 */
		private def isSame(old: Indicator): Boolean =
			old.`type` == indicator.`type` &&
			old.resourceId == indicator.resourceId &&
			old.state.copy(timestamp = indicator.state.timestamp) == indicator.state
	}

	case class IndicatorRemoval(path: Path) extends StateDiff {
		/**
		 * Removing a path that is absent leaves the indicators unchanged.
		 */
		override def apply(state: ModuleState) = state.copy(indicators = state.indicators - path)
		def render = wrapIndicators(renderRemovedIndicator(path))
	}

	case class SetProperty(name: String, value: RawJsonValue) extends StateDiff {
		override def apply(state: ModuleState) = state.copy(properties = state.properties + (name -> value))
		def render = wrapProperties(Map(name -> value))
	}

}

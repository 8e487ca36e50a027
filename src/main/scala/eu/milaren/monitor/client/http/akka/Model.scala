/*
 * Immutable case classes, visible only within the monitor package, describing a module's
 * path-keyed indicators and properties, plus standalone messages and incidents.
 */
package eu.milaren.monitor.client.http.akka

import eu.milaren.businesslog.RawJsonValue
import eu.milaren.monitor.client.{IndicatorStatus, NotifyLevel}
import org.joda.time.DateTime

private[monitor] object Model {

    /**
     * A path is a sequence of string segments, and Module keys each indicator by one.
     */
    type Path = Seq[String]

    case class Module(
        indicators: Map[Path, Indicator] = Map(),
        properties: Map[String, RawJsonValue] = Map()
    )

    case class Indicator(`type`: String, resourceId: Option[String], state: IndicatorState)

    /**
     * The default timestamp is evaluated each time a state is constructed; Message has no such
     * default, so its callers must supply one.
     */
    case class IndicatorState(
        status: IndicatorStatus,
        statusName: String,
        statusType: String,
        description: String,
        timestamp: DateTime = DateTime.now
    )

    case class Message(
        level: NotifyLevel,
        `type`: String,
        subject: String,
        message: String,
        timestamp: DateTime
    )

    case class Incident(
        `type`: String,
        key: String,
        subject: String,
        message: String,
        timestamp: DateTime = DateTime.now
    )

}

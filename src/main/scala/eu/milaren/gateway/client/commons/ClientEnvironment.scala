package eu.milaren.gateway.client.commons

import akka.actor.ActorSystem
import com.codahale.metrics.MetricRegistry
import com.typesafe.config.ConfigFactory
import eu.milaren.bootstrap.Environment
import eu.milaren.management.ManagementServer
import eu.milaren.metrics.MetricsExtension
import eu.milaren.monitor.client.MonitorClient

/**
 * The environment of the client programs: one actor system from the loaded config, with its metric
 * registry and reporters, the monitor client and the management server.
 */
object ClientEnvironment extends Environment {
  private val config = ConfigFactory.load()

  private val system = ActorSystem("feed-client", config)

  val metrics: MetricRegistry = MetricsExtension(system).metrics

  val monitor: MonitorClient = MonitorClient(system, config)

  system.actorOf(ManagementServer.props(monitor, config), "management")
}

package eu.milaren.management

import java.lang.management.ManagementFactory
import javax.management.remote.jmxmp.JMXMPConnectorServer

import akka.actor.{Actor, Props}
import com.typesafe.config.{Config, ConfigFactory}
import com.typesafe.scalalogging.StrictLogging
import eu.milaren.businesslog.RawJsonValue
import eu.milaren.monitor.client.MonitorClient

import scala.concurrent.{ExecutionContext, Future}

class ManagementServer(monitor: MonitorClient, config: Config) extends Actor with StrictLogging {
  import ManagementServer._

  /**
   * None when milaren.management.enabled is false, and then start and stop are skipped.
   */
  private val server = fromConfig(config)

  override def preStart(): Unit = {
    super.preStart()
    // Starts synchronously, so a failure to start the connector fails the actor's own start.
    server foreach (start(_, monitor))
  }

  override def postStop(): Unit = {
    // Stops the connector before the actor's parent cleanup runs.
    server foreach (_.stop())
    super.postStop()
  }

  /**
   * Handles no messages; the actor only ties the connector to its lifecycle.
   */
  def receive: Receive = Actor.emptyBehavior
}

object ManagementServer extends StrictLogging {

  /** Starts management server according to the config in background */
  def fromConfig(monitorClient: MonitorClient, config: Config = ConfigFactory.load())(implicit ctx: ExecutionContext): Unit =
    // Starts in a Future, so the caller does not wait for the connector to come up; a failure is
    // logged.
    for (server <- fromConfig(config))
      Future {
        start(server, monitorClient)
      }.failed.foreach(cause => logger.error("Failed to start the JMX connector server", cause))

  def props(monitor: MonitorClient, config: Config): Props = Props(new ManagementServer(monitor, config))

  private def fromConfig(config: Config): Option[JMXMPConnectorServer] =
    if (config.getBoolean("milaren.management.enabled"))
      Some(new JMXMPConnectorServer(ManagementFactory.getPlatformMBeanServer))
    else
      None

  private def start(server: JMXMPConnectorServer, monitor: MonitorClient): Unit = {
    server.start()
    logger.info(s"Started JMX connector server at ${server.getAddress}")
    monitor.setProperty("javaManagementUrl", RawJsonValue.fromJsonWritable(server.getAddress.toString))
  }
}

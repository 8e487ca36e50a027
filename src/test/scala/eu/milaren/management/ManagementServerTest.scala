/*
 * Starts ManagementServer in an actor system with management enabled, using a monitor client that
 * only records properties. It then takes the reported javaManagementUrl, checks that it uses the
 * jmxmp protocol, and connects to its port on the loopback address. Through that connection it
 * reads the runtime MBean's name, which must equal this JVM's own.
 */
package eu.milaren.management

import java.util.concurrent.{ArrayBlockingQueue, TimeUnit}
import javax.management.ObjectName
import javax.management.remote.{JMXConnectorFactory, JMXServiceURL}

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import eu.milaren.businesslog.RawJsonValue
import eu.milaren.monitor.client.{Indicator, MonitorClient}
import org.junit.Assert._
import org.junit.Test
import spray.json._
import spray.json.DefaultJsonProtocol._

import scala.concurrent.Await
import scala.concurrent.duration._

class ManagementServerTest {

  @Test def jmxmpConnectorServesTheMBeansAndIsReported(): Unit = {
    // The queue holds a single property. If nothing arrives within 5 seconds, poll gives null and
    // the tuple pattern below throws a MatchError.
    val properties = new ArrayBlockingQueue[(String, RawJsonValue)](1)
    val monitor = new MonitorClient {
      def indicator(clazz: String, resourceId: Option[String], path: String*): Indicator = ???
      def reportIncident(`type`: String, key: String, subject: String, message: String): Unit = ???
      def setProperty(name: String, value: RawJsonValue): Unit = properties.put(name -> value)
      def shutdown(): Unit = ()
    }
    val config = ConfigFactory.parseString("milaren.management.enabled = true").withFallback(ConfigFactory.load())
    val system = ActorSystem("management-test", config)
    try {
      system.actorOf(ManagementServer.props(monitor, config))
      val (name, value) = properties.poll(5, TimeUnit.SECONDS)
      assertEquals("javaManagementUrl", name)
      // The property value is raw JSON, so it is parsed into a string before becoming a
      // JMXServiceURL.
      val reported = new JMXServiceURL(value.json.parseJson.convertTo[String])
      assertEquals("jmxmp", reported.getProtocol)

      // The connector listens on every address; the test reaches it on the loopback one.
      val connector = JMXConnectorFactory.connect(new JMXServiceURL("jmxmp", "127.0.0.1", reported.getPort))
      try {
        val vmName = connector.getMBeanServerConnection.getAttribute(new ObjectName("java.lang:type=Runtime"), "Name")
        assertEquals(java.lang.management.ManagementFactory.getRuntimeMXBean.getName, vmName)
      } finally connector.close()
    } finally Await.ready(system.terminate(), 5.seconds)
  }
}

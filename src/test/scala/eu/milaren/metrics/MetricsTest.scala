/*
 * Checks that getOrRegister returns the metric already held under a name and rejects a metric of a
 * different type with a message. Also checks that reporting built from config sends Graphite
 * plaintext lines, prefixed by host and module, to a local listening socket.
 */
package eu.milaren.metrics

import java.net.{InetAddress, ServerSocket}

import com.codahale.metrics.{Counter, Meter, MetricRegistry}
import com.typesafe.config.ConfigFactory
import eu.milaren.metrics.MetricRegistryExtensions._
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class MetricsTest {

  @Test def getOrRegister(): Unit = {
    val registry = new MetricRegistry
    val counter = new Counter
    assertSame(counter, registry.getOrRegister("c", counter))
    // A second counter under the same name is not registered; the first one comes back.
    assertSame(counter, registry.getOrRegister("c", new Counter))
    try {
      registry.getOrRegister("c", new Meter)
      fail("a meter took a counter's name")
    } catch {
      case e: IllegalArgumentException => assertEquals("c is already used for a different type of metric", e.getMessage)
    }
  }

  @Test def graphiteGetsTheMetricsUnderHostAndModule(): Unit = {
    val listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
    // The 10 second accept timeout leaves room for the first report, sent after 5.
    listener.setSoTimeout(10000)
    val config = ConfigFactory.parseString(
      s"""milaren.metrics.graphite { enabled = true, host = "127.0.0.1", port = ${listener.getLocalPort} }
         |milaren.app { host = h, module = m }
         |""".stripMargin).withFallback(ConfigFactory.load())
    val module = MetricsReporting.fromConfig(config)
    try {
      module.registry.counter("feed-client.quotes").inc(3)
      // The reporter sends every 5 seconds, the first time 5 seconds after it starts, and then closes.
      val connection = listener.accept()
      connection.setSoTimeout(10000)
      // Reads until the reporter closes the connection.
      val lines = Source.fromInputStream(connection.getInputStream, "UTF-8").getLines().toList
      // Plaintext lines are name, value and timestamp, and the count is the 3 added above.
      assertTrue(lines.exists(_.matches("h\\.m\\.feed-client\\.quotes\\.count 3 \\d+")))
      assertTrue(lines.exists(_.startsWith("h.m.jvm.memory.heap.used ")))
      connection.close()
    } finally {
      module.shutdown()
      listener.close()
    }
  }
}

/*
 * Builds a new Dropwizard MetricRegistry, fills it with JVM metric sets and starts reporters on
 * it: a JMX reporter on every call and a Graphite reporter when the settings enable it. fromConfig
 * returns them as a MetricsModule whose registry is the one the reporters read and whose shutdown
 * closes each reporter it started. Each call makes its own registry and reporters, so each module
 * needs its own shutdown.
 */
package eu.milaren.metrics

import java.io.Closeable
import java.lang.management.ManagementFactory
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

import com.codahale.metrics.graphite.{Graphite, GraphiteReporter}
import com.codahale.metrics.jvm._
import com.codahale.metrics.{JmxReporter, MetricRegistry, MetricSet}
import com.typesafe.config.{Config, ConfigFactory}
import com.typesafe.scalalogging.StrictLogging

object MetricsReporting extends StrictLogging {

  /**
   * Pairs a registry with the teardown of its reporters; shutdown leaves the registered metrics in
   * place.
   */
  trait MetricsModule {
    def registry: MetricRegistry

    def shutdown(): Unit
  }

  def fromConfig(config: Config = ConfigFactory.load()): MetricsModule = {
    val metricRegistry = new MetricRegistry

    val settings = new MetricsSettings(config)

    enableJvmStats(metricRegistry)

    val jmxReporter = enableJmx(metricRegistry)
    val graphiteReporter =
      if (settings.graphiteEnabled) {
        val graphiteAddress = new InetSocketAddress(settings.graphiteHost, settings.graphitePort)
        Some(enableGraphite(metricRegistry, graphiteAddress, settings.prefix))
      } else None

    // Graphite, when present, comes first and JMX last, so shutdown closes them in that order.
    val reporters: Seq[Closeable] = graphiteReporter.toSeq :+ jmxReporter

    new MetricsModule {
      override def registry: MetricRegistry = metricRegistry
      override def shutdown(): Unit = reporters.foreach(_.close())
    }
  }

  private def enableJmx(registry: MetricRegistry): Closeable = {
    val reporter: JmxReporter =
      JmxReporter.forRegistry(registry).convertDurationsTo(TimeUnit.MICROSECONDS).inDomain("metrics").build
    reporter.start()
    reporter
  }

  private def enableJvmStats(registry: MetricRegistry): Unit = {
    logger.info("Enabling JVM metrics on " + registry)

    val jvmMetrics: Map[String, MetricSet] = Map(
      "jvm.gc" -> new GarbageCollectorMetricSet(),
      "jvm.memory" -> new MemoryUsageGaugeSet(),
      "jvm.threads" -> new ThreadStatesGaugeSet(),
      "jvm.classloader" -> new ClassLoadingGaugeSet(),
      "jvm.buffers" -> new BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer)
    )

    jvmMetrics foreach {
      // Each set's metrics are registered with its key as name prefix, so a name already in the
      // registry makes register throw.
      case (prefix, metric) => registry.register(prefix, metric)
    }
  }

  private def enableGraphite(
      registry: MetricRegistry,
      graphiteAddress: InetSocketAddress,
      prefix: String
  ): Closeable = {
    logger.info("Enabling graphite metrics reporter on " + registry)

    val graphite = new Graphite(graphiteAddress.getHostName, graphiteAddress.getPort)
    val reporter =
      GraphiteReporter
        .forRegistry(registry)
        .convertDurationsTo(TimeUnit.MICROSECONDS)
        .prefixedWith(prefix)
        .build(graphite)

    // Pushes every metric in the registry to Graphite once each five seconds until the reporter is
    // closed.
    reporter.start(5, TimeUnit.SECONDS)
    reporter
  }
}

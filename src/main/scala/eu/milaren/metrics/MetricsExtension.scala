package eu.milaren.metrics

import akka.actor.{ActorContext, ExtendedActorSystem, Extension, ExtensionId}
import com.codahale.metrics.MetricRegistry

class MetricsExtension(metricRegistry: MetricRegistry) extends Extension {

  def metrics: MetricRegistry = metricRegistry
}

object MetricsExtension extends ExtensionId[MetricsExtension] {

  /**
   * Uses the extension registered on the context's actor system.
   */
  def apply(context: ActorContext): MetricsExtension = apply(context.system)

  override def createExtension(system: ExtendedActorSystem): MetricsExtension = {
    // Builds one new registry per actor system and starts its reporters from that system's config;
    // they are closed when the system terminates.
    val module = MetricsReporting.fromConfig(system.settings.config)
    system.registerOnTermination(module.shutdown())
    new MetricsExtension(module.registry)
  }
}

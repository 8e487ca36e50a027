/*
 * Adds getOrRegister to a Dropwizard MetricRegistry through an implicit class: it registers a
 * metric by name, or returns the metric already held under that name if its type fits.
 */
package eu.milaren.metrics

import com.codahale.metrics.{Metric, MetricRegistry}

object MetricRegistryExtensions {

  implicit class Helper(val metricRegistry: MetricRegistry) {

    @scala.annotation.tailrec
    final def getOrRegister[T <: Metric](metricName: String, metric: T): T =
      try {
        metricRegistry.register(metricName, metric)
      } catch {
        case _: IllegalArgumentException =>
          val existingMetric = metricRegistry.getMetrics.get(metricName)
          if (existingMetric != null) {
            // The held metric must be of the passed metric's class or a subclass, so a Counter
            // held where a Timer is passed throws here.
            if (metric.getClass.isAssignableFrom(existingMetric.getClass)) {
              metric.getClass.cast(existingMetric)
            } else {
              throw new IllegalArgumentException(metricName + " is already used for a different type of metric")
            }
          } else {
            // the metric vanished between register and lookup, so try again
            getOrRegister(metricName, metric)
          }
      }

  }

}

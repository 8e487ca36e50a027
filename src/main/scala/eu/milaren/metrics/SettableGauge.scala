package eu.milaren.metrics

import com.codahale.metrics.Gauge

/** Gauge which allows to set its value */
class SettableGauge[T](initial: T) extends Gauge[T] {
  /**
   * Volatile so reporter threads see the latest update without locking.
   */
  @volatile private var value: T = initial
  def getValue(): T = value
  def update(newValue: T) = {
    value = newValue
  }
}

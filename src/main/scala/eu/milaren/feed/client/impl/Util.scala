/*
 * Provides implicit conversions from Scala blocks to Runnable and Callable, plus a wrapper that
 * logs non-fatal listener errors instead of rethrowing them.
 */
package eu.milaren.feed.client.impl

import com.typesafe.scalalogging.StrictLogging

import scala.language.implicitConversions
import scala.util.control.NonFatal

private[impl] object Util extends StrictLogging {
  implicit def runnable(fn: => Unit): Runnable = new Runnable {
    override def run() = fn
  }
  implicit def callable[T](fn: => T): java.util.concurrent.Callable[T] = new java.util.concurrent.Callable[T] {
    override def call(): T = fn
  }

  /**
   * Fatal errors and InterruptedException are not caught by NonFatal and still propagate.
   */
  def safely(fn: => Unit): Unit = try {
    fn
  } catch {
    case NonFatal(e) => logger.error("Error while notifying listener", e)
  }

}

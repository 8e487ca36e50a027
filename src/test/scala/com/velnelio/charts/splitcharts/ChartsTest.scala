/*
 * Tests two chart behaviours. A step painter draws a flat then an upright segment between
 * consecutive points, checked by pixel colours on a small image. A trace switched to a new data
 * source asks that source at once and drops late data from the old one. The second test runs Swing
 * work through onEdt, and its recording Source is answered by hand, so the test fixes the order of
 * requests and answers.
 */
package com.velnelio.charts.splitcharts

import java.awt.Color
import java.awt.image.BufferedImage
import javax.swing.SwingUtilities

import com.velnelio.charts.datasource.{DataSource, DataSourceCallback, RealtimeListener}
import com.velnelio.charts.{ChartManagerFactory, LegendPosition}
import info.monitorenter.gui.chart.TracePoint2D
import org.joda.time.{DateTime, DateTimeZone, Duration, Interval}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.collection.mutable

class ChartsTest {
  /**
   * Runs f on the Swing event thread and blocks until it finishes, returning its result. A bare
   * onEdt(()) only waits until event-thread work queued before it has run.
   */
  private def onEdt[T](f: => T): T = {
    var result: Option[T] = None
    SwingUtilities.invokeAndWait(() => result = Some(f))
    result.get
  }

  @Test def stepsReachTheNextPointsHeight(): Unit = {
    val image = new BufferedImage(20, 40, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    val painter = new StepTracePainter
    // Painting is bracketed by start and end of an iteration, as the chart itself calls it.
    painter.startPaintIteration(g)
    // The first point's data x is 0, as on a chart starting at the origin.
    painter.paintPoint(0, 10, 5, 20, g, new TracePoint2D(0, 1))
    painter.paintPoint(5, 20, 10, 30, g, new TracePoint2D(1, 2))
    painter.endPaintIteration(g)
    // Across from (5, 20) to (10, 20), then down to (10, 30); nothing at height 10.
    assertEquals(Seq(0xffffff, 0), Seq(image.getRGB(7, 20), image.getRGB(7, 10)).map(_ & 0xffffff))
  }

  /**
   * A fixed UTC instant, so the interval and point times are the same on any machine.
   */
  private val start = new DateTime(2026, 1, 1, 12, 0, DateTimeZone.UTC)

  /** Keeps every request for the test to answer. */
  private class Source extends DataSource {
    /**
     * Each requestData call in arrival order, with its callback, kept for answer().
     */
    val requests = mutable.Buffer[(Interval, DataSourceCallback)]()
    def getPreferredInterval(parameter: String) = new Interval(start.minusHours(1), start.plusHours(1))
    def requestData(parameter: String, interval: Interval, callback: DataSourceCallback): Unit = requests += interval -> callback
    def addRealtimeListener(parameter: String, listener: RealtimeListener): Unit = ()
    def removeRealtimeListener(parameter: String, listener: RealtimeListener): Unit = ()
    def getMinPriceIncrement: java.lang.Double = 0.01
    /**
     * Answers every recorded request with one point 30 seconds after start, passing the requested
     * interval back.
     */
    def answer(): Unit = for ((interval, callback) <- requests)
      callback.newData("p", interval, Iterator(new TracePoint2D(start.plusSeconds(30).getMillis, 1)).asJava, interval)
  }

  @Test def anotherSourceReplacesTheOldOnesData(): Unit = {
    val (old, fresh) = (new Source, new Source)
    val trace = onEdt {
      val plot = ChartManagerFactory.createBasicChartPanel(start, Duration.standardMinutes(1)).createPlot()
      plot.createTrace("t", old, "p", Color.BLUE, LegendPosition.LEFT).asInstanceOf[BasicTrace]
    }
    // Creating the trace asks its source for data right away.
    assertEquals(1, old.requests.size)
    onEdt(trace.setDataSource(fresh))
    // Lets the work queued by setDataSource run before counting requests.
    onEdt(())
    // The new source is asked at once, though the old one has not answered yet, and the old
    // one's late answer is dropped.
    assertEquals(1, fresh.requests.size)
    old.answer()
    // Two waits in a row let the callback's work run, and then anything that work queues in turn.
    onEdt(())
    onEdt(())
    // The old source's point was dropped, so nothing is displayed.
    assertEquals(0, onEdt(trace.getDisplayedPointsCount))
    fresh.answer()
    onEdt(())
    onEdt(())
    // Only the fresh source's single point is shown.
    assertEquals(1, onEdt(trace.getDisplayedPointsCount))
  }
}

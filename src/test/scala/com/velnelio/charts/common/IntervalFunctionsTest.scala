/*
 * Checks two interval helpers on Joda intervals built from millisecond pairs. The first reports
 * whether a span is covered by the union of a list of spans, in any list order. The second cuts
 * from a range the spans that chain in from either end and returns what is left.
 */
package com.velnelio.charts.common

import java.util.Arrays.asList

import org.joda.time.Interval
import org.junit.Assert._
import org.junit.Test

class IntervalFunctionsTest {
  /**
   * Shorthand for building intervals from start and end millis, so each case below reads as plain
   * numbers.
   */
  private def i(start: Long, end: Long) = new Interval(start, end)

  @Test def fullyContained(): Unit = {
    // An empty list covers nothing, even a zero-length span.
    assertFalse(IntervalFunctions.fullyContained(i(5, 5), asList()))
    assertTrue(IntervalFunctions.fullyContained(i(5, 5), asList(i(50, 60))))
    // Neither span holds (5, 15) alone: (0, 10) covers its start and (10, 20) the rest, and the
    // list need not be sorted.
    assertTrue(IntervalFunctions.fullyContained(i(5, 15), asList(i(10, 20), i(0, 10))))
    assertTrue(IntervalFunctions.fullyContained(i(5, 25), asList(i(10, 30), i(0, 12))))
    // The gap from 10 to 12 leaves part of the span uncovered.
    assertFalse(IntervalFunctions.fullyContained(i(5, 15), asList(i(0, 10), i(12, 20))))
    assertFalse(IntervalFunctions.fullyContained(i(5, 15), asList(i(20, 30), i(0, 10))))
    // Spans sharing a start all count.
    assertTrue(IntervalFunctions.fullyContained(i(10, 15), asList(i(0, 5), i(0, 20))))
  }

  @Test def deductIntervals(): Unit = {
    val all = i(0, 100)
    assertEquals(all, IntervalFunctions.deductIntervals(all, asList()))
    // (-5, 30) reaches below the start and (20, 50) chains on from it, so the start moves to 50.
    assertEquals(i(50, 100), IntervalFunctions.deductIntervals(all, asList(i(20, 50), i(-5, 30))))
    assertEquals(i(30, 80), IntervalFunctions.deductIntervals(all, asList(i(0, 30), i(80, 120))))
    // A deductible strictly inside the range cuts neither end, so the whole range comes back
    // rather than two pieces.
    assertEquals(all, IntervalFunctions.deductIntervals(all, asList(i(40, 60))))
    // When every point is covered, what is left is the empty interval at the range's start.
    assertEquals(i(0, 0), IntervalFunctions.deductIntervals(all, asList(i(-10, 200))))
    // Deductibles sharing a start or an end all count.
    assertEquals(i(30, 100), IntervalFunctions.deductIntervals(all, asList(i(0, 10), i(0, 30))))
    assertEquals(i(0, 50), IntervalFunctions.deductIntervals(all, asList(i(80, 100), i(50, 100))))
  }
}

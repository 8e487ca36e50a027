/*
 * Pins down how the pp interpolator renders options, decimals, nested sequences, instants and
 * periods. Also checks that PositioningMap keeps its items ordered by key and reports positions.
 * RingBuffer is checked to keep only its newest items.
 */
package com.velnelio.commons.utils

import com.velnelio.commons.utils.collections.{PositioningMap, RingBuffer}
import com.velnelio.commons.utils.text.PrettyPrinting._
import org.joda.time.{DateTime, DateTimeZone, Instant, Period}
import org.junit.Assert._
import org.junit.Test

class CommonsUtilsTest {
  @Test def prettyPrinting(): Unit = {
    val decimal = new java.math.BigDecimal("1E+3")
    assertEquals("- 1000 7 [1, -, [2.50]]",
      pp"$None ${Some(decimal)} ${7} ${Seq(Some(1), None, Vector(new java.math.BigDecimal("2.50")))}")
    assertEquals("1970-01-01T00:00:00.000Z / 1970-01-01T02:00:00.000+02:00",
      pp"${new Instant(0)} / ${new DateTime(0, DateTimeZone.forOffsetHours(2))}")
    assertEquals(Seq("1.5 seconds", "1 second", "0.2 seconds", "0 seconds", "2 minutes", "1 hour, 2 minutes and 3.5 seconds"),
      Seq(1500L, 1000L, 200L, 0L, 120000L, 3723500L).map(millis => pp"${new Period(millis)}"))
  }

  @Test def positioningMapAndRingBuffer(): Unit = {
    val map = PositioningMap[String, Int]()
    // add returns the position the key takes in key order. b goes to 0, d after it to 1, a before
    // both to 0, and c between b and d to 2.
    assertEquals(Seq(0, 1, 0, 2), Seq("b" -> 1, "d" -> 2, "a" -> 3, "c" -> 4).map { case (k, v) => map.add(k, v) })
    // Adding an existing key replaces its value in place and returns its position. The size stays
    // 4 and itemAt(2) becomes 5.
    assertEquals(2, map.add("c", 5))
    assertEquals((4, Some(5), Some(3)), (map.size, map.itemAt(2), map.positionWithId("d")))
    // remove returns the removed key's former position, and the keys after it shift down by one (d
    // goes from 3 to 2).
    assertEquals(1, map.remove("b"))
    assertEquals((3, false, Some(2), Some(2), None), (map.size, map.contains("b"), map.positionWithId("d"), map.itemAt(2), map.itemAt(3)))

    val buffer = new RingBuffer[Int](3)
    (1 to 5).foreach(buffer.append)
    // A buffer of capacity 3 fed 1 to 5 keeps the last three, oldest first.
    assertEquals((Seq(3, 4, 5), Seq(5, 4, 3)), (buffer.toList, buffer.reverse.toList))
  }
}

/*
 * Tests command-line helpers. One expands arguments where @file reads items from a file and @-
 * reads them from standard input. The others cover how SubscriptionInfo names itself, sums up its
 * flags and orders itself. The first test writes a temp file and swaps System.in, and restores
 * both in finally.
 */
package eu.milaren.feed

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import eu.milaren.feed.client.swing.SubscriptionInfo
import eu.milaren.feed.client.{OptionDataLevel => O, QuoteLevel => Q}
import org.junit.Assert._
import org.junit.Test

class UtilTest {
  @Test def itemsOrFiles(): Unit = {
    val file = Files.createTempFile("items", ".txt")
    val stdin = System.in
    try {
      // File lines are trimmed, and blank lines and # comments are skipped. A line such as @Y is
      // kept as written, not expanded again.
      Files.write(file, "  X \n\n# comment\n@Y\nZ\n".getBytes(UTF_8))
      // Standard input gets the same treatment: blank lines and the # line are dropped.
      System.setIn(new ByteArrayInputStream("S1\n#c\n\nS2\n".getBytes(UTF_8)))
      // A bare "-" passes through unchanged; only "@-" reads standard input.
      assertEquals(Seq("A", "X", "@Y", "Z", "-", "S1", "S2", "B"), Util.itemsOrFiles(Seq("A", s"@$file", "-", "@-", "B")))
    } finally {
      System.setIn(stdin)
      Files.delete(file)
    }
  }

  /**
   * The defaults give one baseline subscription, so each case below changes a single field.
   */
  private def info(server: String = "feed://a:1", instrument: String = "X", level: Q = Q.BestPrice, trades: Boolean = false,
                   aux: Boolean = false, bond: Boolean = false, option: O = O.Disabled, force: Boolean = false) =
    SubscriptionInfo(server, instrument, level, trades, aux, bond, option, force, filterBySchedule = false)

  @Test def subscriptionInfo(): Unit = {
    // The name is the url's host and port without the scheme.
    assertEquals("a:1", info().name)
    // The level code comes first, then option data, then the other set flags, joined by "+". A
    // Disabled level with nothing else set gives an empty description.
    assertEquals(Seq("MD+ODA+T", "BP+ODS+AD+BD", "BPS", ""), Seq(
      info(level = Q.MarketDepth, option = O.All, trades = true),
      info(option = O.OptionSpecific, aux = true, bond = true),
      info(level = Q.BestPriceSize),
      info(level = Q.Disabled)).map(_.flagDescription))

    // The expected ascending order; sorting the reversed list must give it back.
    val ordered = Seq(info(), info(trades = true), info(level = Q.BestPriceSize), info(level = Q.MarketDepth),
      info(level = Q.Disabled), info(instrument = "Y"), info(server = "feed://b:1"))
    assertEquals(ordered, ordered.reverse.sortWith(_.compareTo(_) < 0))
    assertEquals(0, info(force = true).compareTo(info(force = true)))
    // force takes part in the order: two forced infos compare equal, and an unforced one sorts
    // first.
    assertTrue(info().compareTo(info(force = true)) < 0)
  }
}

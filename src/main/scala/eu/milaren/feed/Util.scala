/*
 * Shared client helpers: running code on the Swing event thread, DesignGridLayout shortcuts for
 * section headers and labelled grids, and UTC date formats. It also expands item arguments, where
 * "@name" pulls in the lines of a file or of standard input.
 */
package eu.milaren.feed

import java.awt.Color

import javax.swing.JLabel
import javax.swing.JSeparator
import javax.swing.SwingUtilities

import net.java.dev.designgridlayout._

import org.joda.time.format.ISODateTimeFormat
import org.joda.time.format.DateTimeFormat

object Util {
	def invokeLater(block: => Unit) {
		SwingUtilities.invokeLater(new Runnable() {
			def run() {
				block
			}
		})
	}

	/**
	 * Adds a full-width row holding a blue label and a separator, then returns the layout so calls
	 * can be chained.
	 */
	implicit class ContainerExt(val layout: DesignGridLayout) extends AnyVal {
		def section(name: String) = {
			val sectionLabel = new JLabel(name)
			sectionLabel.setForeground(Color.BLUE)

			layout.row()
				.left().fill().withOwnRowWidth()
				.add(sectionLabel, new JSeparator())

			layout
		}
	}

	implicit class ISubGridStarterExt(val starter: ISubGridStarter) extends AnyVal {
		def grid(label: String): ISpannableGridRow = starter.grid(new JLabel(label))
	}

	val DateFormat =
		ISODateTimeFormat.dateTime().withZoneUTC()

	val TimeFormat =
		DateTimeFormat.forPattern("HH:mm:ss.SSS").withZoneUTC()

	val CouponDateFormat =
		DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC()

	// "-" reads from standard input; blank lines and "#" comments are skipped. A named file is read
	// whole and closed.
	def itemsFromFile(filename: String) = {
		val source = if (filename == "-") {
			scala.io.Source.fromInputStream(System.in)
		} else {
			scala.io.Source.fromFile(filename)
		}

		// The lines are copied into a Vector before the finally block closes the file, so the
		// returned iterator never reads from a closed source.
		try source.getLines()
			.map(_.trim())
			.filter(!_.isEmpty)
			.filter(!_.startsWith("#"))
			.toVector.iterator
		finally if (filename != "-") source.close()
	}

	// An item prefixed with "@" names a file of items
	private def handleItemOrFile(symbolOrFile: String): Iterator[String] = if (symbolOrFile.startsWith("@")) {
		itemsFromFile(symbolOrFile.substring(1))
	} else {
		Iterator(symbolOrFile)
	}

	def itemsOrFiles(items: Seq[String]): Seq[String] = {
		// For example, Seq("a", "@f"), where f holds "b" and "#x", yields Vector("a", "b").
		items.iterator.map(handleItemOrFile).flatten.toIndexedSeq
	}
}

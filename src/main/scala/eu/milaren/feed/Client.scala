/*
 * Starts the desktop client: events from the eu.milaren.feed loggers are formatted by a pattern
 * layout and passed through a custom Logback appender to the main window's log view. The window
 * itself is built and shown on the Swing event thread.
 */
package eu.milaren.feed

import com.typesafe.scalalogging.StrictLogging

import eu.milaren.feed.client.swing.MainWindow

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.PatternLayout
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.core.AppenderBase

import org.slf4j.LoggerFactory

object Client extends StrictLogging {
	def main(args: Array[String]) {
		// Log lines are dropped until the main window is up
		var logListener: (String) => Unit = { _ => }

		val context = LoggerFactory.getILoggerFactory().asInstanceOf[LoggerContext]
		val layout = new PatternLayout()
		layout.setPattern("[%level %d{HH:mm:ss.SSS,GMT}]: %msg")
		layout.setContext(context)
		layout.start()

		val appender = new AppenderBase[ILoggingEvent]() {
			override def append(event: ILoggingEvent) {
				// The line is formatted on the logging thread, but the listener is read later on
				// the event thread, so it picks up the window once that is set.
				Util.invokeLater { logListener(layout.doLayout(event)) }
			}
		}

		appender.setContext(context)
		// Only loggers under eu.milaren.feed reach the window.
		context.getLogger("eu.milaren.feed").addAppender(appender)
		appender.start()

		Util.invokeLater {
			val mainWindow = new MainWindow
			mainWindow.display()
			logListener = mainWindow.appendLogLine
		}
	}
}

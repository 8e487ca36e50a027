/*
 * A modal Swing dialog that collects a server, comma-separated symbols, a quote level, data
 * checkboxes, an option data level and schedule flags. Subscribe validates the input, hides the
 * dialog and hands one SubscriptionInfo per symbol to the callback stored by open. Cancel, Escape
 * and closing the window end the dialog without a callback. open must be used to show it, because
 * it installs the callback before the modal setVisible blocks.
 */
package eu.milaren.feed.client.swing

import java.awt.Frame
import java.awt.event.{ActionEvent, KeyEvent}
import javax.swing._

import eu.milaren.feed.client.{OptionDataLevel, QuoteLevel}
import eu.milaren.feed.client.OptionDataLevel.{OptionSpecific, All ⇒ ODAll, Disabled ⇒ ODDisabled}
import eu.milaren.feed.client.QuoteLevel.{BestPrice, BestPriceSize, MarketDepth, Disabled ⇒ QLDisabled}
import net.java.dev.designgridlayout.{DesignGridLayout, ISpannableGridRow}

class NewSubscriptionDialog extends JDialog(null: Frame, "New subscription", true) {

  private val serverEditor = new JTextField()

  private val symbolEditor = new JTextField(40)

  private val levelGroup = new ButtonGroup

  /**
   * Each button adds itself to levelGroup when constructed, so at most one of the four quote-level
   * buttons can be selected.
   */
  private class LevelBtn(name: String, val level: QuoteLevel, position: String) extends JRadioButton(name) {
    levelGroup.add(this)
  }
  private val levelDepth    = new LevelBtn("Market depth", MarketDepth, "first")
  private val levelBPS      = new LevelBtn("Best price/size", BestPriceSize, "middle")
  private val levelBP       = new LevelBtn("Best price", BestPrice, "middle")
  private val levelDisabled = new LevelBtn("None", QLDisabled, "last")

  private val optionDataLevelGroup = new ButtonGroup

  private class OptionDataLevelBtn(name: String, val level: OptionDataLevel, position: String)
      extends JRadioButton(name) {
    // Registers the button in its own group, so option data choices do not affect the quote-level
    // selection.
    optionDataLevelGroup.add(this)
  }

  private val optionDataLevelAll      = new OptionDataLevelBtn("All", ODAll, "first")
  private val optionDataLevelODS      = new OptionDataLevelBtn("Options Specific", OptionSpecific, "middle")
  private val optionDataLevelDisabled = new OptionDataLevelBtn("None", ODDisabled, "last")

  private val trades               = new JCheckBox("Trades", true)
  private val auxData              = new JCheckBox("Aux. data", true)
  private val optionData           = new JCheckBox("Option data", true)
  private val bondData             = new JCheckBox("Bond data", true)
  private val ignoreSchedule       = new JCheckBox("Force subscribe")
  private val filterBySchedule     = new JCheckBox("Filter by schedule", true)
  // Preselects one button in each group; doSubscribe still falls back to Disabled if no earlier
  // button is selected.
  levelDepth.setSelected(true)
  optionDataLevelAll.setSelected(true)

  private val subscribeAction: AbstractAction = new AbstractAction("Subscribe") {
    def actionPerformed(e: ActionEvent): Unit = {
      doSubscribe()
    }
  }

  private val cancelAction: AbstractAction = new AbstractAction("Cancel") {
    def actionPerformed(e: ActionEvent): Unit = {
      setVisible(false)
    }
  }

  private def doSubscribe(): Unit = {
    // Only an empty field maps to None; text made only of spaces is kept as Some.
    def getText(from: JTextField): Option[String] = from.getText match {
      case s if s.isEmpty ⇒ None
      case s              ⇒ Some(s)
    }

    val level =
      if (levelDepth.isSelected) MarketDepth
      else if (levelBPS.isSelected) BestPriceSize
      else if (levelBP.isSelected) BestPrice
      else QLDisabled

    // Rejected only when the three checkboxes shown are off and quote level is None; the option
    // data level is not checked.
    val subscriptionCheck: Either[String, Unit] =
      if (!trades.isSelected && !auxData.isSelected && !bondData.isSelected) {
        if (level == QLDisabled) Left("Can't subscribe to nothing") else Right(())
      } else Right(())

    val optionDataLevel =
      if (optionDataLevelAll.isSelected) ODAll
      else if (optionDataLevelODS.isSelected) OptionSpecific
      else ODDisabled

    // The right projections stop at the first Left, so errors are reported in this order: symbols,
    // then server, then the subscription check. With both fields empty, only "Symbols not defined"
    // is shown.
    val params = for {
      symbols    ← getText(symbolEditor).toRight("Symbols not defined").right
      serverName ← getText(serverEditor).toRight("Server not defined").right
      _          ← subscriptionCheck.right
    } yield (serverName, symbols)

    params match {
      case Right((server, symbols)) ⇒
        // Hiding the dialog ends the modal wait in open.
        setVisible(false)

        val effectiveServerName = if (server.contains("://")) server else s"feed://$server"
        // The regex also eats spaces around commas, so "A , B,C" gives A, B and C, each sent with
        // the same settings. Java's split drops trailing empty pieces, so "A,B," gives two
        // symbols.
        symbols.split("\\s*,\\s*").foreach { symbolName ⇒
          callback(
            new SubscriptionInfo(effectiveServerName,
                                 symbolName,
                                 level,
                                 trades.isSelected,
                                 auxData.isSelected,
                                 bondData.isSelected,
                                 optionDataLevel,
                                 ignoreSchedule.isSelected,
                                 filterBySchedule.isSelected))
        }
      // The dialog stays open so the user can correct the input.
      case Left(error) ⇒
        JOptionPane.showMessageDialog(null, error, " Validation error ", JOptionPane.ERROR_MESSAGE)
    }
  }

  /**
   * A no-op until open replaces it.
   */
  private var callback: (SubscriptionInfo ⇒ Unit) = { _ ⇒
    ()
  }

  {
    val layout = new DesignGridLayout(getContentPane)
    def gr(name: String): ISpannableGridRow =
      layout.row().grid(new JLabel(name))

    gr("Server").add(serverEditor)
    gr("Symbols").add(symbolEditor)

    gr("Quotes").addMulti(levelDepth, levelBPS, levelBP, levelDisabled)
    gr("").addMulti(trades, auxData, bondData)
    gr("Options").addMulti(optionDataLevelAll, optionDataLevelODS, optionDataLevelDisabled)
    gr("Debug").addMulti(ignoreSchedule, filterBySchedule)
    layout.emptyRow()
    val subscribeButton = new JButton(subscribeAction);
    layout.row().right().add(subscribeButton, new JButton(cancelAction))

    // Enter runs Subscribe. The Escape binding below runs the same cancelAction as the Cancel
    // button, which only hides the dialog.
    getRootPane.setDefaultButton(subscribeButton)
    getRootPane
      .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "CANCEL")
    getRootPane.getActionMap.put("CANCEL", cancelAction)
    // Closing from the window frame disposes the dialog, whereas Cancel only hides it.
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
  }
  // Sizes the dialog after all rows have been added in the block above.
  pack()

  def open(callback: SubscriptionInfo ⇒ Unit): Unit = {
    this.callback = callback
    setLocationRelativeTo(null)

    // Asked before the modal setVisible blocks; granted when the dialog gets the focus.
    if (serverEditor.getText.nonEmpty) {
      // Focus is requested before the modal setVisible blocks and is granted once the dialog is
      // shown.
      symbolEditor.requestFocusInWindow()
    } else {
      serverEditor.requestFocusInWindow()
    }
    setVisible(true)
  }

}

// Stand-in for the host's message dialogs, on JOptionPane. A test may set [Messages.testAnswer]:
// dialogs then show nothing, are recorded in [Messages.shown], and get that answer.
package com.intellij.openapi.ui

import com.intellij.util.application
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JLabel
import javax.swing.JOptionPane

object Messages {
  const val YES = 0
  const val NO = 1
  const val CANCEL = 2

  @Volatile
  var testAnswer: ((title: String, message: String) -> Int)? = null
  val shown = CopyOnWriteArrayList<String>()

  internal fun ask(title: String, message: String, show: () -> Int): Int {
    val answer = testAnswer ?: return show()
    shown.add("$title: $message")
    return answer(title, message)
  }

  @JvmStatic
  fun showErrorDialog(message: String, title: String) {
    ask(title, message) {
      application.invokeAndWait { JOptionPane.showMessageDialog(null, wrapped(message), title, JOptionPane.ERROR_MESSAGE) }
      0
    }
  }

  /** [message] as a label whose lines wrap at [width] pixels, so that a long one stays within the screen. */
  internal fun wrapped(message: String, width: Int = 500) = JLabel(wrappedHtml(message, width))

  /** The label text of [wrapped]. */
  internal fun wrappedHtml(message: String, width: Int) =
    "<html><body style='width: ${width}px'>" + message.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</body></html>"
}

/** A question with Yes, No and Cancel buttons; the answer is [Messages.YES], [Messages.NO] or [Messages.CANCEL]. */
class MessageDialogBuilder private constructor(private val title: String, private val message: String) {
  private var yesText = "Yes"
  private var noText = "No"
  private var cancelText = "Cancel"

  companion object {
    @JvmStatic
    fun yesNoCancel(title: String, message: String) = MessageDialogBuilder(title, message)
  }

  fun yesText(text: String) = apply { yesText = text }
  fun noText(text: String) = apply { noText = text }

  fun guessWindowAndAsk(): Int = Messages.ask(title, message) {
    var result = Messages.CANCEL
    application.invokeAndWait {
      val options = arrayOf(yesText, noText, cancelText)
      result = JOptionPane.showOptionDialog(null, Messages.wrapped(message), title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                                            options, options[0]).takeIf { it >= 0 } ?: Messages.CANCEL
    }
    result
  }
}

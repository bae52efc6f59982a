// Stand-in for the host's Swing components: labels, text fields with an empty-text hint, and
// links drawn as flat buttons.
package com.intellij.ui.components

import java.awt.Color
import java.awt.Cursor
import java.awt.Desktop
import java.awt.Graphics
import java.net.URI
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JTextField

open class JBLabel(icon: Icon? = null) : JLabel(icon)

class StatusText {
  var text: String = ""
}

open class JBTextField : JTextField() {
  val emptyText = StatusText()

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    if (text.isEmpty() && emptyText.text.isNotEmpty()) {
      g.color = Color.GRAY
      g.drawString(emptyText.text, insets.left + 2, height / 2 + g.fontMetrics.ascent / 2 - 2)
    }
  }
}

open class ActionLink(text: String) : JButton(text) {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
    isOpaque = false
    foreground = Color(0x2470B3)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
  }
}

/** A link that opens [url] in the desktop's browser, where there is one. */
class BrowserLink(text: String, val url: String) : ActionLink(text) {
  init {
    addActionListener {
      if (url.isNotEmpty() && Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI(url))
    }
  }
}

class JBPasswordField : javax.swing.JPasswordField(20)

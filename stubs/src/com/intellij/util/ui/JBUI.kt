// Stand-in for the host's UI helpers: sizes, borders, fonts and colours at 1x scale.
package com.intellij.util.ui

import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.UIManager
import javax.swing.border.Border

object JBUI {
  /**
   * Returns the value unchanged, whereas the host's JBUI.scale multiplies it by the UI scale
   * factor, so 10 at 2x would give 20.
   */
  @JvmStatic
  fun scale(value: Int) = value

  object CurrentTheme {
    object List {
      @JvmStatic
      fun background(selected: Boolean, @Suppress("UNUSED_PARAMETER") focused: Boolean): Color =
        if (selected) Color(0xD5E1F2) else Color.WHITE
    }
  }

  @JvmStatic
  fun size(width: Int, height: Int) = Dimension(width, height)

  object Panels {
    @JvmStatic
    fun simplePanel(component: Component) = BorderLayoutPanel().addToCenter(component)
  }

  object Borders {
    @JvmStatic
    fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border =
      BorderFactory.createMatteBorder(top, left, bottom, right, color)
  }
}

class JBFont private constructor(font: Font) : Font(font) {
  companion object {
    private val label: Font get() = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)

    @JvmStatic
    fun regular() = JBFont(label)

    @JvmStatic
    fun h3() = JBFont(label.deriveFont(label.size2D + 3))
  }

  fun asBold() = JBFont(deriveFont(BOLD))
}

object UIUtil {
  @JvmStatic
  fun getLabelDisabledForeground(): Color = Color.GRAY
}

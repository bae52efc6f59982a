// Stand-in for the host's busy icon and titled separator, drawn plainly.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.JSeparator

open class AnimatedIcon : Icon {
  companion object {
    const val ANIMATION_IN_RENDERER_ALLOWED = "AnimatedIcon.animationInRendererAllowed"
  }

  class Default : AnimatedIcon() {
    companion object {
      @JvmField val INSTANCE = Default()
    }
  }

  override fun getIconWidth() = 16
  override fun getIconHeight() = 16

  /**
   * Draws one fixed grey arc, unlike the host's AnimatedIcon, which animates.
   */
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    g.color = Color.GRAY
    g.drawArc(x + 2, y + 2, 12, 12, 0, 270)
  }
}

class SeparatorWithText : JSeparator()

// Stand-in for the host's icon set: blank placeholder icons.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** A transparent square icon, the placeholder for art this build does not have. */
class BlankIcon(private val size: Int = 16) : Icon {
  override fun getIconWidth() = size
  override fun getIconHeight() = size
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
}

object AllIcons {
  object General {
    @JvmField val Beta: Icon = BlankIcon()
  }
}

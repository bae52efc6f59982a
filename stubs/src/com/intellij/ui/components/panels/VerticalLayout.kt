// Stand-in for the host's vertical layout: children stacked top to bottom at full width.
package com.intellij.ui.components.panels

import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

class VerticalLayout(private val gap: Int) : LayoutManager {
  /**
   * Ignores the name: children added as BOTTOM or CENTER still stack from the top, unlike in the
   * host's layout.
   */
  override fun addLayoutComponent(name: String?, comp: java.awt.Component?) {}
  override fun removeLayoutComponent(comp: java.awt.Component?) {}
  override fun minimumLayoutSize(parent: Container) = preferredLayoutSize(parent)

  override fun preferredLayoutSize(parent: Container): Dimension {
    val sizes = parent.components.filter { it.isVisible }.map { it.preferredSize }
    val insets = parent.insets
    return Dimension((sizes.maxOfOrNull { it.width } ?: 0) + insets.left + insets.right,
                     sizes.sumOf { it.height } + gap * maxOf(0, sizes.size - 1) + insets.top + insets.bottom)
  }

  override fun layoutContainer(parent: Container) {
    val insets = parent.insets
    var y = insets.top
    for (child in parent.components.filter { it.isVisible }) {
      val height = child.preferredSize.height
      child.setBounds(insets.left, y, parent.width - insets.left - insets.right, height)
      y += height + gap
    }
  }
}

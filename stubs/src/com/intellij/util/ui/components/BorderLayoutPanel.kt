// Stand-in for the host's border-layout panel with chained adders.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import javax.swing.JPanel

open class BorderLayoutPanel : JPanel(BorderLayout()) {
  fun addToCenter(component: Component) = apply { add(component, BorderLayout.CENTER) }
  fun addToRight(component: Component) = apply { add(component, BorderLayout.EAST) }
  fun addToLeft(component: Component) = apply { add(component, BorderLayout.WEST) }
  fun addToTop(component: Component) = apply { add(component, BorderLayout.NORTH) }
  fun addToBottom(component: Component) = apply { add(component, BorderLayout.SOUTH) }
  fun withBackground(color: Color) = apply { background = color }
}

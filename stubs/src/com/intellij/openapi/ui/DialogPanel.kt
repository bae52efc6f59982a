// Stand-in for the host's panel built by the UI DSL.
package com.intellij.openapi.ui

import javax.swing.JPanel

open class DialogPanel : JPanel() {
  fun withMinimumWidth(width: Int) = apply { minimumSize = java.awt.Dimension(width, 0); preferredSize = java.awt.Dimension(maxOf(width, preferredSize.width), preferredSize.height) }
}

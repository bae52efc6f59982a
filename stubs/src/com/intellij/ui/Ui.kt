// Stand-in for the host's theme colours: the light theme's value is used.
package com.intellij.ui

import java.awt.Color
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

class JBColor(regular: Int, @Suppress("UNUSED_PARAMETER") dark: Int) : Color(regular)

open class AncestorListenerAdapter : AncestorListener {
  override fun ancestorAdded(event: AncestorEvent?) {}
  override fun ancestorRemoved(event: AncestorEvent?) {}
  override fun ancestorMoved(event: AncestorEvent?) {}
}

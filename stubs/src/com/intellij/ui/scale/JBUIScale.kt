// Stand-in for the host's UI scale: this host always draws at 1x.
package com.intellij.ui.scale

object JBUIScale {
  @JvmStatic
  fun scale(value: Float): Float = value
}

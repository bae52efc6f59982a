// Stand-in for the host's progress indicator: the fraction done and a line of text, shown by
// whichever progress window runs the task.
package com.intellij.openapi.progress

open class ProgressIndicator {
  @Volatile var fraction: Double = 0.0
  @Volatile private var currentText: String? = null

  fun getText(): String? = currentText

  fun setText(text: String?) {
    currentText = text
  }
}

// Stand-in for the host's progress indicator: the fraction done, a line of text above the bar and
// one below it, shown by whichever progress window runs the task, and cancellation.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.ControlFlowException
import java.util.concurrent.CancellationException

open class ProgressIndicator {
  @Volatile open var fraction: Double = 0.0
  @Volatile private var currentText: String? = null
  @Volatile private var currentText2: String? = null
  @Volatile var isCanceled: Boolean = false
    private set

  fun getText(): String? = currentText

  fun setText(text: String?) {
    currentText = text
  }

  fun getText2(): String? = currentText2

  fun setText2(text: String?) {
    currentText2 = text
  }

  fun cancel() {
    isCanceled = true
  }

  fun checkCanceled() {
    if (isCanceled) throw ProcessCanceledException()
  }
}

/** Thrown to stop a task that was cancelled. */
class ProcessCanceledException : CancellationException(), ControlFlowException

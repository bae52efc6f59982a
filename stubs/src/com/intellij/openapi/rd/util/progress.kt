// Stand-in for the host's coroutine helpers: background launches bound to a lifetime, and a modal
// progress that runs its block off the Swing event thread while that thread keeps pumping.
package com.intellij.openapi.rd.util

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.ui.Messages
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.onTermination
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import javax.swing.BorderFactory
import javax.swing.JDialog
import javax.swing.JProgressBar
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Runs [action] on a background thread; it is cancelled when the lifetime ends. */
fun Lifetime.launchLongBackground(action: suspend CoroutineScope.() -> Unit): Job {
  val job = backgroundScope.launch(block = action)
  onTermination { job.cancel() }
  return job
}

/** The scope of a block under a progress: its indicator and a lifetime that ends with the block. */
class ProgressCoroutineScope(
  val indicator: ProgressIndicator,
  val progressLifetime: Lifetime,
  scope: CoroutineScope,
) : CoroutineScope by scope {
  /** Shows [text] below the progress bar while [action] runs, then the text that was there before. */
  inline fun <T> withTextUnderProgressBar(text: String, action: () -> T): T {
    val previous = indicator.getText2()
    indicator.setText2(text)
    try {
      return action()
    }
    finally {
      indicator.setText2(previous)
    }
  }

  /** Shows [text] above the progress bar while [action] runs, then the text that was there before. */
  inline fun <T> withTextAboveProgressBar(text: String, action: () -> T): T {
    val previous = indicator.getText()
    indicator.setText(text)
    try {
      return action()
    }
    finally {
      indicator.setText(previous)
    }
  }
}

/**
 * Shows a modal progress window titled [title] while [action] runs on a background thread. The
 * event thread keeps handling events meanwhile, so dialogs can open above the progress.
 */
suspend fun <T> withModalProgressContext(
  title: String,
  isIndeterminate: Boolean = true,
  action: suspend ProgressCoroutineScope.() -> T,
): T {
  val indicator = ProgressIndicator()
  indicator.setText(title)
  val window = if (GraphicsEnvironment.isHeadless()) null else ModalProgressWindow(title, isIndeterminate, indicator)
  window?.show()
  val lifetime = LifetimeDefinition()
  try {
    return withContext(Dispatchers.IO) { ProgressCoroutineScope(indicator, lifetime, this).action() }
  }
  finally {
    lifetime.terminate()
    window?.close()
  }
}

private class ModalProgressWindow(val title: String, val isIndeterminate: Boolean, val indicator: ProgressIndicator) {
  private var dialog: JDialog? = null

  // Both run later on the event thread, in order; showing blocks that event while events go on.
  fun show() = SwingUtilities.invokeLater {
    val bar = JProgressBar(0, 100).apply { isIndeterminate = this@ModalProgressWindow.isIndeterminate }
    val label = Messages.wrapped("", 380)
    val timer = Timer(100) {
      bar.value = (indicator.fraction * 100).toInt()
      val text = Messages.wrappedHtml(listOfNotNull(indicator.getText(), indicator.getText2()).joinToString(": ").ifEmpty { " " }, 380)
      // The whole text, wrapped; the window grows to hold its lines.
      if (text != label.text) {
        label.text = text
        dialog?.pack()
      }
    }
    val dialog = JDialog(null as java.awt.Frame?, title, true).apply {
      defaultCloseOperation = JDialog.DO_NOTHING_ON_CLOSE
      contentPane.add(bar, BorderLayout.CENTER)
      contentPane.add(label, BorderLayout.SOUTH)
      (contentPane as javax.swing.JComponent).border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
      setSize(400, 110)
      setLocationRelativeTo(null)
    }
    this.dialog = dialog
    timer.start()
    dialog.isVisible = true
    timer.stop()
  }

  fun close() = SwingUtilities.invokeLater { dialog?.dispose() }
}

/** Runs [action] on a pooled thread; it is cancelled when the lifetime ends. */
fun Lifetime.launchIOBackground(action: suspend CoroutineScope.() -> Unit): Job = launchLongBackground(action)

fun Lifetime.launchNonUrgentBackground(action: suspend CoroutineScope.() -> Unit): Job = launchLongBackground(action)

/** Runs [action] on the Swing event thread; it is cancelled when the lifetime ends. */
fun Lifetime.launchOnUi(action: suspend CoroutineScope.() -> Unit): Job {
  val job = backgroundScope.launch(Dispatchers.Main, block = action)
  onTermination { job.cancel() }
  return job
}

suspend fun <T> withLongBackgroundContext(action: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, action)

suspend fun <T> withIOBackgroundContext(action: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, action)

suspend fun <T> withUiContext(action: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, action)

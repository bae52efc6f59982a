// Stand-in for the host's update queue: updates with the same identity queued within the merging
// span run once, the last one, after the span.
package com.intellij.util.ui.update

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.JComponent

abstract class Update(val identity: Any) : Runnable {
  companion object {
    @JvmStatic
    fun create(identity: Any, runnable: Runnable): Update = object : Update(identity) {
      override fun run() = runnable.run()
    }
  }
}

/**
 * isActive and activationComponent are ignored, so every queued update runs after the span,
 * whereas in the host a queue created inactive holds its updates until it is activated.
 */
class MergingUpdateQueue(
  @Suppress("UNUSED_PARAMETER") name: String,
  private val mergingTimeSpan: Int,
  @Suppress("UNUSED_PARAMETER") isActive: Boolean,
  @Suppress("UNUSED_PARAMETER") modalityStateComponent: JComponent?,
  parent: Disposable?,
  @Suppress("UNUSED_PARAMETER") activationComponent: JComponent?,
  private val executeInDispatchThread: Boolean,
) {
  companion object {
    val ANY_COMPONENT: JComponent? = null
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "MergingUpdateQueue").apply { isDaemon = true } }
  }

  private val scheduled = HashMap<Any, ScheduledFuture<*>>()

  init {
    parent?.let { Disposer.register(it) { synchronized(scheduled) { scheduled.values.forEach { f -> f.cancel(false) } } } }
  }

  fun queue(update: Update) = synchronized(scheduled) {
    scheduled.remove(update.identity)?.cancel(false)
    scheduled[update.identity] = timer.schedule({
      synchronized(scheduled) { scheduled.remove(update.identity) }
      if (executeInDispatchThread) application.invokeLater(update) else application.executeOnPooledThread(update)
    }, mergingTimeSpan.toLong(), TimeUnit.MILLISECONDS)
  }
}

// Stand-in for the host's remote-development helpers: a lifetime hook and sub-progress.
package com.intellij.remoteDev.util

import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination

/** Runs [action] when [lifetime] ends, or at once when it has ended already. */
fun onTerminationOrNow(lifetime: Lifetime, action: () -> Unit) = lifetime.onTermination(action)

/** A progress that fills the next [size] of this one: its fraction 0..1 moves this one from where it stood. */
fun ProgressIndicator.createSubProgress(size: Double): ProgressIndicator {
  val parent = this
  val start = parent.fraction
  return object : ProgressIndicator() {
    override var fraction: Double
      get() = super.fraction
      set(value) {
        super.fraction = value
        parent.fraction = start + size * value.coerceIn(0.0, 1.0)
      }
  }
}

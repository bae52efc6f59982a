// Stand-in for the host's disposer: a tree of disposables where disposing a parent disposes its
// children first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  /** A new, empty disposable (an object expression, so each call gives its own instance). */
  fun newDisposable(): Disposable = object : Disposable {
    override fun dispose() {}
  }

  /** A new disposable disposed with [parent]. */
  fun newDisposable(parent: Disposable, @Suppress("UNUSED_PARAMETER") debugName: String): Disposable =
    newDisposable().also { register(parent, it) }

  fun register(parent: Disposable, child: Disposable) {
    val parentGone = synchronized(this) {
      if (parent in disposed) true else { children.getOrPut(parent) { ArrayList() }.add(child); false }
    }
    if (parentGone) dispose(child)
  }

  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    kids.reversed().forEach { dispose(it) }
    synchronized(this) { children.values.forEach { it.remove(disposable) } }
    disposable.dispose()
  }
}

// Stand-in for the host's lifetimes library: a lifetime ends once, runs its termination actions
// in reverse order, and ends its nested lifetimes with it.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CancellationException

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile internal var terminated = false

  val isAlive: Boolean get() = !terminated

  companion object {
    val Eternal: Lifetime = Lifetime()
    val Terminated: Lifetime = Lifetime().apply { terminated = true }
  }

  /** Registers [action]; returns false (and runs nothing) when the lifetime has already ended. */
  internal fun add(action: () -> Unit): Boolean = synchronized(actions) {
    if (terminated) false else { actions.add(action); true }
  }

  internal fun remove(action: () -> Unit) = synchronized(actions) { actions.remove(action) }

  internal fun terminateNow() {
    val toRun = synchronized(actions) {
      if (terminated) return
      terminated = true
      actions.reversed().also { actions.clear() }
    }
    for (action in toRun) {
      try { action() } catch (t: Throwable) { t.printStackTrace() }
    }
  }

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    val end: () -> Unit = { nested.terminate() }
    if (!add(end)) nested.terminate() else nested.onTermination { remove(end) }
    return nested
  }

  fun <T> executeIfAlive(action: () -> T): T? = synchronized(actions) { if (terminated) null else action() }

  fun onTerminationIfAlive(action: () -> Unit): Boolean = add(action)

  fun assertAlive() {
    if (terminated) throw CancellationException("Lifetime is terminated")
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this
  fun terminate() = terminateNow()
}

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val Lifetime.isAlive: Boolean get() = !terminated
val Lifetime.isNotAlive: Boolean get() = terminated

/** Runs [action] when the lifetime ends, or at once when it has ended already. */
fun Lifetime.onTermination(action: () -> Unit) {
  if (!add(action)) action()
}

/** One nested lifetime at a time: [next] ends the previous one. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next(): LifetimeDefinition {
    terminateCurrent()
    return parent.createNested().also { current = it }
  }

  fun terminateCurrent() {
    current?.terminate()
    current = null
  }
}

// Stand-in for the host's reactive signals: listeners advised for a lifetime, fired in order.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class Signal<T> {
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.onTerminationIfAlive { listeners.remove(handler) }) return
    listeners.add(handler)
  }

  fun fire(value: T) = listeners.forEach { it(value) }
}

fun Signal<Unit>.fire() = fire(Unit)

/** Calls [handler] for the first value fired while [lifetime] lives, then stops listening. */
fun <T> Signal<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  val nested = lifetime.createNested()
  advise(nested) {
    nested.terminate()
    handler(it)
  }
}

// Stand-in for the host's message bus: topics whose publishers call every connected subscriber.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Topics in this stub have no broadcast direction, so a publisher reaches only this bus's
 * subscribers, unlike the host, whose topics also deliver to child buses by default.
 */
class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  companion object {
    @JvmStatic
    fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(parentDisposable: Disposable): MessageBusConnection = MessageBusConnection(this).also {
    Disposer.register(parentDisposable, it)
  }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance null
      for ((t, handler) in subscribers) if (t == topic) method.invoke(handler, *(args ?: emptyArray()))
      null
    } as L

  internal fun add(entry: Pair<Topic<*>, Any>) = subscribers.add(entry)
  internal fun remove(entry: Pair<Topic<*>, Any>) = subscribers.remove(entry)
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val mine = ArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    val entry = topic to handler
    mine.add(entry)
    bus.add(entry)
  }

  override fun dispose() = mine.forEach { bus.remove(it) }
}

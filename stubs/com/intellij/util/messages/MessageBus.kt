// Host stand-in: the IDE's message bus, topics with listeners that publishers reach synchronously.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** A named channel of listeners of type [L]. */
class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

  companion object {
    @JvmStatic fun <L : Any> create(name: String, listenerClass: Class<L>): Topic<L> = Topic(name, listenerClass)
  }
}

/** Delivers every call on a topic's publisher to all its subscribers. */
class MessageBus {
  private val listeners = java.util.concurrent.ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

  /** A publisher whose calls reach every current subscriber of [topic]. */
  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance null
      listeners[topic].orEmpty().forEach { method.invoke(it, *(args ?: emptyArray())) }
      null
    } as L

  /** A connection that ends with [parent], or never when it has none. */
  fun connect(parent: Disposable? = null): MessageBusConnection = MessageBusConnection(this).also {
    if (parent != null) com.intellij.openapi.util.Disposer.register(parent, it)
  }

  /** A connection that ends with the scope's job. */
  fun connect(scope: CoroutineScope): MessageBusConnection = MessageBusConnection(this).also { conn ->
    scope.coroutineContext[Job]?.invokeOnCompletion { conn.disconnect() }
  }

  internal fun add(topic: Topic<*>, listener: Any) {
    listeners.getOrPut(topic) { CopyOnWriteArrayList() }.add(listener)
  }

  internal fun remove(listener: Any) = listeners.values.forEach { it.remove(listener) }
}

/** One subscriber's link to a [MessageBus]. */
class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val subscribed = mutableListOf<Any>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscribed += handler
    bus.add(topic, handler)
  }

  fun disconnect() = subscribed.forEach { bus.remove(it) }

  override fun dispose() = disconnect()
}

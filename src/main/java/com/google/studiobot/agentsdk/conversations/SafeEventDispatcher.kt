package com.google.studiobot.agentsdk.conversations

/**
 * Hands events to [handler] one at a time, in the order they are dispatched; after [shutdown]
 * events are dropped.
 */
internal class SafeEventDispatcher<T>(private val handler: (T) -> Unit) {
  @Volatile private var isShutdown = false

  @Synchronized
  fun dispatch(event: T) {
    if (!isShutdown) handler(event)
  }

  fun shutdown() {
    isShutdown = true
  }
}

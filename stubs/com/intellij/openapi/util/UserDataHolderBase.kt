// Host stand-in: the IDE's UserDataHolderBase, a map-backed UserDataHolder.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

/** A [UserDataHolder] on a concurrent map. */
open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }

  /** Stores [value] unless a value is there already; returns the value that stands. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = data.putIfAbsent(key, value) as T? ?: value
}

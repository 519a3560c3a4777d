// Host stand-in: the IDE's DataKey, a typed key into a DataContext.
package com.intellij.openapi.actionSystem

/** A typed name for a value of a [DataContext]. */
class DataKey<T> private constructor(val name: String) {
  /** The value under this key in [context]. */
  @Suppress("UNCHECKED_CAST")
  fun getData(context: DataContext): T? = context.getData(name) as T?

  fun `is`(dataId: String): Boolean = dataId == name

  companion object {
    private val keys = java.util.concurrent.ConcurrentHashMap<String, DataKey<*>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
  }
}

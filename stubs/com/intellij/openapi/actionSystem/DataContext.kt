// Host stand-in: the IDE's DataContext, the values an action sees (project, file, editor...).
package com.intellij.openapi.actionSystem

/** Values by data id. */
fun interface DataContext {
  fun getData(dataId: String): Any?

  /** The value under [key]. */
  fun <T> getData(key: DataKey<T>): T? = key.getData(this)

  companion object {
    @JvmField val EMPTY_CONTEXT: DataContext = DataContext { null }
  }
}

/** The value under [key]. */
fun <T> DataContext.getData(key: DataKey<T>): T? = key.getData(this)

// Host stand-in: the IDE's Computable, a value-returning callback.
package com.intellij.openapi.util

/** Computes a value. */
fun interface Computable<T> {
  fun compute(): T
}

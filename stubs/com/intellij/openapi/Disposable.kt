// Host stand-in: the IDE's Disposable, the interface of anything with a lifetime (see Disposer).
package com.intellij.openapi

/** Something that releases its resources when disposed. */
fun interface Disposable {
  fun dispose()

  /** A disposable that is a parent only. */
  interface Default : Disposable {
    override fun dispose() {}
  }
}

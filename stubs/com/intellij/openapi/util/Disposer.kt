// Host stand-in: the IDE's Disposer, the tree of Disposable parents and children.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

/** Keeps parent–child links between disposables and disposes children with their parent. */
object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

  /** Disposes [child] when [parent] is disposed. */
  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    synchronized(this) { children.getOrPut(parent) { mutableListOf() }.add(child) }
  }

  /** A new disposable that only serves as a parent. */
  @JvmStatic
  fun newDisposable(debugName: String = "newDisposable"): Disposable =
    object : Disposable {
      override fun dispose() {}

      override fun toString() = debugName
    }

  /** A new disposable disposed with [parent]. */
  @JvmStatic
  fun newDisposable(parent: Disposable, debugName: String = "newDisposable"): Disposable =
    newDisposable(debugName).also { register(parent, it) }

  /** Disposes [disposable] and, first, its children, once. */
  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    kids.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }

  /** True once [disposable] went through [dispose]. */
  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }
}

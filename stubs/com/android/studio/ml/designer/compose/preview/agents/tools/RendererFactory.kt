// Host stand-in: the IDE's preview renderer factory, handing out one renderer per kind.
package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlin.reflect.KClass

/** Gives the renderer of a kind. */
object RendererFactory {
  private val renderers = mutableMapOf<KClass<*>, Any>()

  /** The renderer of class [kind], made with its no-argument constructor on first use. */
  @Suppress("UNCHECKED_CAST")
  @Synchronized
  fun <T : Any> getInstance(kind: KClass<T>): T =
    renderers.getOrPut(kind) { kind.java.getDeclaredConstructor().newInstance() } as T
}

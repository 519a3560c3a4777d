// Host stand-in: the IDE's ExtensionPointName, the extensions plugin.xml registers under a name.
package com.intellij.openapi.extensions

import com.intellij.host.PluginRegistry

/** The extension point [name]; its extensions are made from plugin.xml on first use. */
class ExtensionPointName<T : Any>(val name: String) {
  /** Every registered extension, in plugin.xml order. */
  val extensionList: List<T>
    get() = PluginRegistry.extensions(name)

  val extensions: Array<Any>
    get() = extensionList.toTypedArray<Any>()

  /** The first extension that is an instance of [cls]. */
  fun <V : T> findExtension(cls: Class<V>): V? = extensionList.firstOrNull { cls.isInstance(it) }?.let(cls::cast)

  /** Calls [action] for each extension, logging a failure and going on. */
  fun forEachExtensionSafe(action: (T) -> Unit) =
    extensionList.forEach { runCatching { action(it) }.onFailure { e -> e.printStackTrace() } }

  companion object {
    @JvmStatic fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}

// Host stand-in: the IDE's ExtensionsArea, lookup of extension points by name.
package com.intellij.openapi.extensions

import com.intellij.host.PluginRegistry

/** Extension points by name. */
object ExtensionsArea {
  fun hasExtensionPoint(name: String): Boolean = PluginRegistry.hasExtensionPoint(name)

  fun <T : Any> getExtensionPoint(name: String): ExtensionPointName<T> = ExtensionPointName(name)
}

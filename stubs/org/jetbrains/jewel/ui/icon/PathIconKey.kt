// Jewel replacement: Jewel's PathIconKey, an icon named by one resource path.
package org.jetbrains.jewel.ui.icon

/** An icon at [path] in [iconClass]'s resources. */
class PathIconKey(private val path: String, override val iconClass: Class<*>) : IconKey {
  override fun path(isNewUi: Boolean): String = path

  override fun equals(other: Any?): Boolean = other is PathIconKey && other.path == path

  override fun hashCode(): Int = path.hashCode()

  override fun toString(): String = "PathIconKey($path)"
}

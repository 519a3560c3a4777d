// Jewel replacement: Jewel's IconKey, the name of an icon resource.
package org.jetbrains.jewel.ui.icon

/** Names an icon; the stand-in shows its SVG file, or a placeholder per key where none exists. */
interface IconKey {
  /** The icon's resource path. */
  fun path(isNewUi: Boolean = true): String

  /** The class whose loader holds the icon resource. */
  val iconClass: Class<*>
}

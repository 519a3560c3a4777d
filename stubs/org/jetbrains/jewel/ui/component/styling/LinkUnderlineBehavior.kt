// Jewel replacement: Jewel's LinkUnderlineBehavior.
package org.jetbrains.jewel.ui.component.styling

/** When a link is underlined. */
enum class LinkUnderlineBehavior {
  ShowAlways,
  ShowOnHover,
}

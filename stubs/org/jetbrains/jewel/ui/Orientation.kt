// Jewel replacement: Jewel's Orientation of dividers and similar components.
package org.jetbrains.jewel.ui

/** Layout direction of a component. */
enum class Orientation {
  Horizontal,
  Vertical,
}

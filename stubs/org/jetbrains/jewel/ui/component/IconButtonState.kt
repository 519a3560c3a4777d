// Jewel replacement: Jewel's IconButtonState, the interaction state of an icon button.
package org.jetbrains.jewel.ui.component

/** Whether an icon button is enabled, hovered or pressed. */
data class IconButtonState(
  val isEnabled: Boolean,
  val isHovered: Boolean = false,
  val isPressed: Boolean = false,
)

// Jewel replacement: Jewel's ButtonState, the interaction state of a button.
package org.jetbrains.jewel.ui.component

/** Whether a button is enabled, hovered, pressed or focused. */
data class ButtonState(
  val isEnabled: Boolean,
  val isHovered: Boolean = false,
  val isPressed: Boolean = false,
  val isFocused: Boolean = false,
)

// Jewel replacement: Jewel's ButtonStyle.
package org.jetbrains.jewel.ui.component.styling

/** Look of a text button. */
class ButtonStyle(val colors: ButtonColors, val metrics: ButtonMetrics)

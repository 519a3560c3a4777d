// Jewel replacement: Jewel's IconButtonStyle.
package org.jetbrains.jewel.ui.component.styling

/** Look of an icon button. */
class IconButtonStyle(val colors: IconButtonColors, val metrics: IconButtonMetrics)

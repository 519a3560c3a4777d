// Jewel replacement: Jewel's RadioButtonStyle.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color

/** Look of a radio button. */
class RadioButtonStyle(val color: Color, val metrics: RadioButtonMetrics)

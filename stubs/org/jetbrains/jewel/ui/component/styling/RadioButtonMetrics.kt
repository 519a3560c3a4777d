// Jewel replacement: Jewel's RadioButtonMetrics.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

/** Sizes of a radio button. */
class RadioButtonMetrics(val radioButtonSize: DpSize, val iconContentGap: Dp)

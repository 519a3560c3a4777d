// Jewel replacement: Jewel's CircularProgressStyle.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color
import kotlin.time.Duration

/** Speed and colour of a spinner; a turn takes twelve frames. */
class CircularProgressStyle(val frameTime: Duration, val color: Color)

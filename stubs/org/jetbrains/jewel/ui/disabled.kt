// Jewel replacement: Jewel's ColorFilter.disabled(), a grey-out filter.
package org.jetbrains.jewel.ui

import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix

/** A filter that greys out and fades what it draws. */
fun ColorFilter.Companion.disabled(): ColorFilter =
  colorMatrix(ColorMatrix().apply { setToSaturation(0f) }.apply { this[3, 3] = 0.5f })

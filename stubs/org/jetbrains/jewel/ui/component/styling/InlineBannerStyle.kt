// Jewel replacement: Jewel's InlineBannerStyle.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color

/** Background and border of an inline banner. */
class InlineBannerStyle(val background: Color, val border: Color)

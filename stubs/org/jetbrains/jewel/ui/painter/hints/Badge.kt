// Jewel replacement: Jewel's Badge painter hint, a dot in the icon's top-end corner.
package org.jetbrains.jewel.ui.painter.hints

import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.ui.painter.PainterHint

/** Paints a dot of [color] over the icon's top-end corner. */
class Badge(val color: Color) : PainterHint

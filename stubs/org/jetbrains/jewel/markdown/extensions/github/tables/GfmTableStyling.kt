// Jewel replacement: Jewel's GfmTableStyling, the look of GitHub tables.
package org.jetbrains.jewel.markdown.extensions.github.tables

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color

/** Border, header background and cell padding of tables. */
class GfmTableStyling(val borderColor: Color, val headerBackground: Color, val cellPadding: PaddingValues) {
  companion object
}

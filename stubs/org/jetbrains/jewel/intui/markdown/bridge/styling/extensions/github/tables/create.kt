// Jewel replacement: Jewel's bridge factory of GitHub table styling.
package org.jetbrains.jewel.intui.markdown.bridge.styling.extensions.github.tables

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.markdown.extensions.github.tables.GfmTableStyling

/** Table styling with neutral greys that suit light and dark themes. */
fun GfmTableStyling.Companion.create(): GfmTableStyling =
  GfmTableStyling(Color(0x4D808080), Color(0x14808080), PaddingValues(horizontal = 8.dp, vertical = 4.dp))

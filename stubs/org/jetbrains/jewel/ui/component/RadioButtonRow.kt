// Jewel replacement: Jewel's RadioButtonRow, a selectable Row with a drawn radio mark and Text.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.radioButtonStyle

/** A radio button labelled [text]. */
@Composable
fun RadioButtonRow(
  text: String,
  selected: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  val style = JewelTheme.radioButtonStyle
  val border = JewelTheme.globalColors.borders.normal
  Row(
    modifier.selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The mark is drawn here as two plain circles, without focus or hover states. Jewel's
    // RadioButtonRow paints a themed radio icon instead.
    Canvas(Modifier.size(style.metrics.radioButtonSize)) {
      val radius = size.minDimension / 2
      drawCircle(if (selected) style.color else border, radius - 1f, style = Stroke(2f))
      if (selected) drawCircle(style.color, radius / 2)
    }
    Spacer(Modifier.width(style.metrics.iconContentGap))
    Text(text, color = if (enabled) JewelTheme.contentColor else JewelTheme.globalColors.text.disabled)
  }
}

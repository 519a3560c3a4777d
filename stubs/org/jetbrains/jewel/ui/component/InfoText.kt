// Jewel replacement: Jewel's InfoText, Text in the theme's info colour.
package org.jetbrains.jewel.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Shows secondary [text] in the info colour. */
@Composable
fun InfoText(
  text: String,
  modifier: Modifier = Modifier,
  overflow: TextOverflow = TextOverflow.Clip,
  maxLines: Int = Int.MAX_VALUE,
  fontWeight: FontWeight? = null,
  style: TextStyle = JewelTheme.defaultTextStyle,
) {
  Text(text, modifier, color = JewelTheme.globalColors.text.info, fontWeight = fontWeight,
    overflow = overflow, maxLines = maxLines, style = style)
}

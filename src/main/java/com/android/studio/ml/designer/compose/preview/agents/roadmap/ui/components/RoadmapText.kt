package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.jewel.ui.component.Text

/**
 * Unified text composable for all roadmap components.
 *
 * @param text The string to display
 * @param style Text style variant
 * @param modifier Compose modifier
 * @param color Optional color override
 * @param maxLines Maximum number of lines (default: Int.MAX_VALUE)
 * @param overflow Text overflow behavior (default: Ellipsis)
 * @param useTabularNumbers Enable tabular (monospace) numerals for numeric values
 * @param onTextLayout Callback invoked with the text layout result
 */
@Composable
fun RoadmapText(
  text: String,
  style: RoadmapTextStyle,
  modifier: Modifier = Modifier,
  color: Color? = null,
  maxLines: Int = Int.MAX_VALUE,
  overflow: TextOverflow = TextOverflow.Ellipsis,
  useTabularNumbers: Boolean = false,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  // Tabular figures give each digit equal width, so changing numbers do not shift nearby layout.
  val resolvedStyle = style.resolveStyle(useTabularNumbers)
  // An explicit color wins; null means the style's default.
  val resolvedColor = color ?: style.defaultColor()

  // Wrapping is always on, so with the default maxLines the ellipsis only appears once a caller
  // limits lines.
  Text(
    text = text,
    modifier = modifier,
    color = resolvedColor,
    overflow = overflow,
    softWrap = true,
    maxLines = maxLines,
    onTextLayout = onTextLayout,
    style = resolvedStyle,
  )
}

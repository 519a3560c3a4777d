package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import com.google.aiplugin.primitives.ColorMarker

/** A swatch of [color] beside the text lines from [top] to [bottom], in pixels. */
data class ColorPreview(val top: Float, val bottom: Float, val color: Color)

/** Places the colour swatches of code blocks. */
object DiffDrawingUtils {
  /** The corner radius of a swatch. */
  val COLOR_PREVIEW_CORNER_RADIUS_DP = 2.dp

  /**
   * The swatches of [markers], each beside the line its colour is on in [textLayoutResult],
   * shifted by the top of [contentPadding]; none until the text is laid out.
   */
  @Composable
  fun rememberColorPreviewsState(
    textLayoutResult: TextLayoutResult?,
    markers: List<ColorMarker>,
    contentPadding: PaddingValues?,
  ): State<List<ColorPreview>> {
    val top = with(LocalDensity.current) { (contentPadding?.calculateTopPadding() ?: 0.dp).toPx() }
    return remember(textLayoutResult, markers, top) {
      derivedStateOf {
        val layout = textLayoutResult ?: return@derivedStateOf emptyList()
        val length = layout.layoutInput.text.length
        markers.filter { it.offset < length }.map { marker ->
          val line = layout.getLineForOffset(marker.offset)
          val lineTop = top + layout.getLineTop(line)
          ColorPreview(lineTop, top + layout.getLineBottom(line), marker.color)
        }
      }
    }
  }
}

/** A narrow column of rounded colour swatches, one per preview [previews] gives. */
@Composable
fun ColorGutter(
  previews: () -> List<ColorPreview>,
  cornerRadius: CornerRadius,
  modifier: Modifier = Modifier,
) {
  val height = with(LocalDensity.current) { (previews().maxOfOrNull { it.bottom } ?: 0f).toDp() }
  Canvas(modifier.width(6.dp).height(height)) {
    for (preview in previews()) {
      drawRoundRect(
        preview.color,
        topLeft = Offset(0f, preview.top + 1f),
        size = Size(size.width, preview.bottom - preview.top - 2f),
        cornerRadius = cornerRadius,
      )
    }
  }
}

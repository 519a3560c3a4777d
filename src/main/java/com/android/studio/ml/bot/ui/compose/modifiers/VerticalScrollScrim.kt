package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarAdapter
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Fades the top and bottom edges of a scrolled area into [backgroundColor] wherever more content
 * lies beyond that edge, as [adapter] tells. With [isReverseLayout], offset 0 is the bottom.
 */
fun Modifier.verticalScrollScrim(
  adapter: ScrollbarAdapter,
  backgroundColor: Color,
  enabled: Boolean = true,
  isReverseLayout: Boolean = false,
): Modifier =
  scrim(enabled, isReverseLayout, backgroundColor) {
    (adapter.scrollOffset > 0f) to
      (adapter.scrollOffset < adapter.maxScrollOffset(size.height.roundToInt()))
  }

/** The same as the other [verticalScrollScrim], for a [v2 adapter][adapter]. */
fun Modifier.verticalScrollScrim(
  adapter: androidx.compose.foundation.v2.ScrollbarAdapter,
  backgroundColor: Color,
  enabled: Boolean = true,
  isReverseLayout: Boolean = false,
): Modifier =
  scrim(enabled, isReverseLayout, backgroundColor) {
    (adapter.scrollOffset > 0.0) to
      (adapter.scrollOffset + adapter.viewportSize < adapter.contentSize)
  }

/** Fades the edges of an area scrolled by [scrollState] into [backgroundColor]. */
fun Modifier.verticalScrollScrim(scrollState: ScrollState, backgroundColor: Color): Modifier =
  scrim(true, false, backgroundColor) {
    (scrollState.value > 0) to (scrollState.value < scrollState.maxValue)
  }

/** Draws the scrims at the edges [edges] gives (before the start, after the end). */
private fun Modifier.scrim(
  enabled: Boolean,
  isReverseLayout: Boolean,
  color: Color,
  edges: DrawScope.() -> Pair<Boolean, Boolean>,
): Modifier =
  if (!enabled) this
  else drawWithContent {
    drawContent()
    val (beforeStart, afterEnd) = edges()
    val height = minOf(16.dp.toPx(), size.height / 2)
    if (if (isReverseLayout) afterEnd else beforeStart) {
      drawRect(
        Brush.verticalGradient(listOf(color, Color.Transparent), 0f, height),
        size = Size(size.width, height),
      )
    }
    if (if (isReverseLayout) beforeStart else afterEnd) {
      val y = size.height - height
      drawRect(
        Brush.verticalGradient(listOf(Color.Transparent, color), y, size.height),
        topLeft = Offset(0f, y),
        size = Size(size.width, height),
      )
    }
  }

// Jewel replacement: Jewel's CircularProgressIndicator, a spinning arc on a Canvas.
package org.jetbrains.jewel.ui.component

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.CircularProgressStyle
import org.jetbrains.jewel.ui.theme.circularProgressStyle

/** A spinner, 16dp unless [modifier] sizes it. */
@Composable
fun CircularProgressIndicator(
  modifier: Modifier = Modifier,
  style: CircularProgressStyle = JewelTheme.circularProgressStyle,
) {
  // Jewel steps through the frames of a spinner image, one frame per frameTime; this stub instead
  // turns a 270-degree arc smoothly, one full turn every twelve frame times (a 50 ms frameTime
  // gives a 600 ms turn).
  val turn = (style.frameTime.inWholeMilliseconds * 12).toInt()
  val angle by
    rememberInfiniteTransition().animateFloat(0f, 360f, infiniteRepeatable(tween(turn, easing = LinearEasing)))
  Canvas(modifier.size(16.dp)) {
    val stroke = size.minDimension / 8
    rotate(angle) {
      drawArc(
        style.color,
        startAngle = 0f,
        sweepAngle = 270f,
        useCenter = false,
        topLeft = Offset(stroke / 2, stroke / 2),
        size = Size(size.width - stroke, size.height - stroke),
        style = Stroke(stroke, cap = StrokeCap.Round),
      )
    }
  }
}

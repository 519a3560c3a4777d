/*
 * Draws the status marker for one roadmap step, cross-fading between visuals whenever the step's
 * status changes. RoadmapStatusIndicator picks a visual for each StepStatus value. Some statuses
 * use StatusCircle, a bordered circle that can hold centered content; the others draw a standalone
 * Studio icon at the same indicator size. Sizes come from RoadmapDesignTokens, and the background
 * and spinner timing come from the current JewelTheme.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap
import icons.StudioIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.styling.CircularProgressStyle
import org.jetbrains.jewel.ui.theme.circularProgressStyle

/**
 * Builds a circle of the indicator size with a 1.5 dp border, then clips to the circle so any
 * content stays inside it. By default the fill matches the tool window background, so the circle
 * reads as an outline.
 */
@Composable
private fun StatusCircle(
  borderColor: Color,
  modifier: Modifier = Modifier,
  backgroundColor: Color = JewelTheme.globalColors.toolwindowBackground,
  content: @Composable BoxScope.() -> Unit = {},
) {
  Box(
    modifier =
      modifier
        .size(RoadmapDesignTokens.Dimensions.statusIndicatorSize)
        .background(backgroundColor, CircleShape)
        .border(width = 1.5.dp, color = borderColor, shape = CircleShape)
        .clip(CircleShape),
    contentAlignment = Alignment.Center,
    content = content,
  )
}

/**
 * Renders an animated icon representing the current [status] of a roadmap step.
 *
 * @param status The current status of the task.
 * @param color The primary color for graphical elements within the indicator, specified in `Color`.
 * @param modifier The [Modifier] to be applied to the root container for layout.
 */
@Composable
fun RoadmapStatusIndicator(
  status: Roadmap.RoadmapStep.StepStatus,
  color: Color,
  modifier: Modifier = Modifier,
) {
  // The animation is keyed on the status value only. A change from one status to another fades
  // both visuals over 300 ms at the same time. A new color with the same status recomposes in
  // place without a fade.
  AnimatedContent(
    targetState = status,
    modifier = modifier,
    transitionSpec = {
      fadeIn(animationSpec = tween(300)) togetherWith fadeOut(animationSpec = tween(300))
    },
    label = "RoadmapStatusIndicatorTransition",
  ) { state ->
    when (state) {
      // A pending step shows an empty circle with only the colored border.
      Roadmap.RoadmapStep.StepStatus.PENDING -> StatusCircle(color)
      Roadmap.RoadmapStep.StepStatus.RUNNING -> {
        StatusCircle(color) {
          val frameTime = JewelTheme.circularProgressStyle.frameTime
          // The style is kept across recompositions and rebuilt only when the color or the theme's
          // frame time changes. This pairs the theme's spinner speed with the caller's color.
          val style =
            remember(color, frameTime) {
              CircularProgressStyle(frameTime, color)
            }
          // The spinner is drawn at the smaller icon size so it fits inside the bordered circle.
          CircularProgressIndicator(
            Modifier.size(RoadmapDesignTokens.Dimensions.iconSize),
            style = style,
          )
        }
      }
      Roadmap.RoadmapStep.StepStatus.COMPLETED -> {
        // The completed and failed icons ignore the color parameter and carry no accessibility
        // description.
        Icon(
          StudioIconsCompose.Common.success,
          contentDescription = null,
          modifier = Modifier.size(RoadmapDesignTokens.Dimensions.statusIndicatorSize),
        )
      }
      Roadmap.RoadmapStep.StepStatus.FAILED -> {
        Icon(
          StudioIconsCompose.Common.error,
          contentDescription = null,
          modifier = Modifier.size(RoadmapDesignTokens.Dimensions.statusIndicatorSize),
        )
      }
      Roadmap.RoadmapStep.StepStatus.PAUSED -> {
        // In a dark theme the circle is filled with the color; in a light theme it keeps the tool
        // window background. The pause glyph's fixed tint is also picked per theme so it contrasts
        // with that fill.
        val isDark = JewelTheme.isDark
        StatusCircle(
          borderColor = color,
          backgroundColor =
            if (isDark) color else JewelTheme.globalColors.toolwindowBackground,
        ) {
          Icon(
            StudioIconsCompose.Profiler.Toolbar.pauseLive,
            contentDescription = null,
            modifier = Modifier.size(10.dp),
            tint = if (isDark) Color(0xFF5E4D33) else Color(0xFF6C707E),
          )
        }
      }
      Roadmap.RoadmapStep.StepStatus.WAITING_FOR_USER ->
        Icon(
          StudioIconsCompose.Common.warning,
          contentDescription = null,
          modifier = Modifier.size(RoadmapDesignTokens.Dimensions.statusIndicatorSize),
        )
      // A skipped step reuses an existing Studio toolbar icon at the standard indicator size.
      Roadmap.RoadmapStep.StepStatus.SKIPPED -> {
        Icon(
          StudioIconsCompose.LayoutInspector.Toolbar.recompositionSkipped,
          contentDescription = null,
          modifier = Modifier.size(RoadmapDesignTokens.Dimensions.statusIndicatorSize),
        )
      }
    }
  }
}

/*
 * Draws a track in the theme's border colour with an inner box on top of it. The inner box's width
 * fraction is the clamped progress, and both boxes share one pill shape.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * A thin horizontal bar filled to [progress] (0 to 1) with [completionColor] over the theme's
 * border colour.
 */
@Composable
fun RoadmapProgressBar(progress: Float, completionColor: Color, modifier: Modifier = Modifier) {
  // A corner radius of half the bar's height fully rounds both ends of the track and of the fill.
  val shape = RoundedCornerShape(RoadmapDesignTokens.Dimensions.progressBarHeight / 2)
  Box(
    modifier
      .fillMaxWidth()
      .height(RoadmapDesignTokens.Dimensions.progressBarHeight)
      .background(JewelTheme.globalColors.borders.normal, shape)
  ) {
    // The fill takes the track's full height. For example, a progress of 1.4 fills the whole
    // track, and -0.2 draws nothing.
    Box(
      Modifier.fillMaxWidth(progress.coerceIn(0f, 1f))
        .fillMaxHeight()
        .background(completionColor, shape)
    )
  }
}

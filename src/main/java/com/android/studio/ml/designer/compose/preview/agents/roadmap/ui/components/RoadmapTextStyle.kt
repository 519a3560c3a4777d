package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The text variants of the roadmap components, each with its size and weight. */
enum class RoadmapTextStyle(private val fontSize: TextUnit, private val fontWeight: FontWeight) {
  Title(14.sp, FontWeight.SemiBold),
  Subtitle(13.sp, FontWeight.Medium),
  PhaseHeader(12.sp, FontWeight.SemiBold),
  StepTitle(13.sp, FontWeight.Medium),
  StepStatus(12.sp, FontWeight.Normal),
  StepDescription(12.sp, FontWeight.Normal),
  Link(12.sp, FontWeight.Normal);

  /** The theme's text style in this variant, with tabular figures if [useTabularNumbers]. */
  @Composable
  fun resolveStyle(useTabularNumbers: Boolean): TextStyle =
    JewelTheme.defaultTextStyle.copy(
      fontSize = fontSize,
      fontWeight = fontWeight,
      fontFeatureSettings = if (useTabularNumbers) "tnum" else null,
    )

  /** The colour of this variant when the caller gives none. */
  @Composable
  fun defaultColor(): Color =
    when (this) {
      PhaseHeader,
      StepDescription -> JewelTheme.globalColors.text.info
      Link -> RoadmapDesignTokens.Colors.link
      else -> JewelTheme.globalColors.text.normal
    }
}

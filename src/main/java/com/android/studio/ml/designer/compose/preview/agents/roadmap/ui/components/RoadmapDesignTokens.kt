package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap.RoadmapStep
import com.android.tools.adtui.compose.rememberColor
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Centralized Design Tokens for Roadmap Components.
 *
 * This object provides semantic tokens for colors and dimensions used throughout
 * the Roadmap system, supporting both Light and Dark IDE themes.
 *
 * Uses rememberColor() for theme-aware colors.
 *
 * **Benefits:**
 * - Theme-aware (automatic Light/Dark switching)
 * - Centralized color management
 * - Consistent sizing across all components
 */
object RoadmapDesignTokens {

  /**
   * Standard colors used across roadmap components
   *
   * Uses rememberColor() for theme-aware colors that adapt to Light/Dark themes.
   */
  object Colors {

    /** Link color - blue accent */
    val link: Color
      /**
       * Both palette keys are null, so this token is given only the two fallback colors below, one
       * per theme.
       */
      @Composable get() = rememberColor(
        themeKey = "RoadmapDesignTokens.Colors.Link",
        lightKey = null,
        lightFallback = Color(LIGHT_LINK_COLOR),
        darkKey = null,
        darkFallback = Color(DEFAULT_LINK_COLOR)
      )

    /**
     * Get theme-aware tint color for task status.
     *
     * Color mapping:
     * - Completed → Green (success)
     * - Running → Blue (in-progress)
     * - Waiting/Paused → Yellow/Orange (warning)
     * - Failed → Red (error)
     * - Pending/Skipped → Disabled text color (neutral)
     *
     * @param status The step execution status
     * @return Theme-aware color for the given status
     */
    @Composable
    fun taskStatusTint(status: RoadmapStep.StepStatus): Color {
      // The when has no else branch, so a new StepStatus value will not compile until it is mapped
      // here.
      return when (status) {
        // Each status pairs a light and a dark palette key with its own fallback constant;
        // changing one side leaves the other theme untouched.
        RoadmapStep.StepStatus.COMPLETED -> rememberColor(
          themeKey = "RoadmapDesignTokens.Colors.Completed",
          lightKey = "ColorPalette.Green7",
          lightFallback = Color(LIGHT_COMPLETED_COLOR),
          darkKey = "ColorPalette.Green4",
          darkFallback = Color(DARK_COMPLETED_COLOR)
        )

        // Both fallbacks here hold the same value, so without the palette keys running looks alike
        // in light and dark themes.
        RoadmapStep.StepStatus.RUNNING -> rememberColor(
          themeKey = "RoadmapDesignTokens.Colors.Running",
          lightKey = "ColorPalette.Blue6",
          lightFallback = Color(LIGHT_RUNNING_COLOR),
          darkKey = "ColorPalette.Blue4",
          darkFallback = Color(RUNNING_COLOR)
        )

        // Waiting and paused share one theme key, so the two states are drawn in the same color.
        RoadmapStep.StepStatus.WAITING_FOR_USER, RoadmapStep.StepStatus.PAUSED -> rememberColor(
          themeKey = "RoadmapDesignTokens.Colors.Warning",
          lightKey = "ColorPalette.Yellow7",
          lightFallback = Color(LIGHT_WARNING_COLOR),
          darkKey = "ColorPalette.Yellow4",
          darkFallback = Color(DARK_WARNING_COLOR)
        )

        RoadmapStep.StepStatus.FAILED -> rememberColor(
          themeKey = "RoadmapDesignTokens.Colors.Failed",
          lightKey = "ColorPalette.Red7",
          lightFallback = Color(LIGHT_FAILED_COLOR),
          darkKey = "ColorPalette.Red4",
          darkFallback = Color(DARK_FAILED_COLOR)
        )

        // Neutral states take the theme's disabled text color directly, so they have no fallback
        // constants of their own.
        RoadmapStep.StepStatus.PENDING, RoadmapStep.StepStatus.SKIPPED -> JewelTheme.globalColors.text.disabled
      }
    }

    // Color constants - Light theme
    private const val LIGHT_COMPLETED_COLOR = 0xFF5FAD65L // Green
    private const val LIGHT_WARNING_COLOR = 0xFFF2C55CL // Yellow/Orange
    private const val LIGHT_FAILED_COLOR = 0xFFDB5C5CL // Red
    private const val LIGHT_RUNNING_COLOR = 0xFF3574f0L // Blue
    private const val LIGHT_LINK_COLOR = 0xFF6B9BFAL // Blue link

    // Color constants - Dark theme
    private const val RUNNING_COLOR = 0xFF3574F0L // Blue accent
    /**
     * Values are 0xAARRGGBB longs for Color(Long); the FF alpha keeps every fallback fully opaque.
     */
    private const val DARK_COMPLETED_COLOR = 0xFF208A3CL // Green
    private const val DARK_WARNING_COLOR = 0xFFFFAF0FL // Yellow/Orange
    private const val DARK_FAILED_COLOR = 0xFFDB3B4BL // Red
    private const val DEFAULT_LINK_COLOR = 0xFF2F5EB9L // Blue link
  }

  /**
   * Standard spacing and dimensions
   */
  object Dimensions {
    /** Small spacing between elements */
    val spacing = 8.dp

    /** Standard padding */
    val padding = 12.dp

    /** Corner radius */
    val cornerRadius = 8.dp

    /** Height of progress bars */
    val progressBarHeight = 4.dp

    /** Size of icons */
    val iconSize = 12.dp

    /** Size of status indicator */
    val statusIndicatorSize = 16.dp

    /** Size of left panel icon */
    val leftPanelIconSize = 18.dp
  }

  /**
   * Sidebar-specific dimensions
   */
  object Sidebar {
    /** Minimum width */
    val minimumWidth = 200.dp

    /** Maximum width */
    val maximumWidth = 431.dp

    /** Width in compact mode */
    val compactModeWidth = 300.dp
  }
}

package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

internal object StudioBotComposeUi {


  object Timeline {

    object EmptyState {

      object SampleAgentQuery {

        // Colors are cached per button state and recomputed when the theme changes.
        @Composable
        fun backgroundFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          // isDark is not a remember key; for the same state and theme name, a different isDark
          // argument returns the color computed earlier.
          return remember(state, JewelTheme.name) {
            mutableStateOf(
                when {
                  // Disabled is tested first, so a disabled button keeps its disabled background
                  // even while pressed or hovered.
                  !state.isEnabled ->
                      retrieveColor(
                          "Timeline.LinkLabel.AgentMode.backgroundDisabled",
                          if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray12",
                          Color(if (isDark) 0xFF4E5157.toInt() else 0xFFEBECF0.toInt()),
                      )
                  // Pressed is tested before hovered, so when both flags are set the pressed
                  // background wins.
                  state.isPressed ->
                      retrieveColor(
                          "Timeline.LinkLabel.AgentMode.backgroundPressed",
                          if (isDark) "ColorPalette.Purple3" else "ColorPalette.Purple8",
                          Color(if (isDark) 0xFF433358.toInt() else 0xFFEFE5FF.toInt()),
                      )
                  state.isHovered ->
                      retrieveColor(
                          "Timeline.LinkLabel.AgentMode.backgroundHovered",
                          if (isDark) "ColorPalette.Purple2" else "ColorPalette.Purple9",
                          Color(if (isDark) 0xFF3B3147.toInt() else 0xFFF5EDFF.toInt()),
                      )
                  else ->
                      retrieveColor(
                          "Timeline.LinkLabel.AgentMode.backgroundNormal",
                          if (isDark) "ColorPalette.Purple1" else "ColorPalette.Purple10",
                          Color(if (isDark) 0xFF2F2936.toInt() else 0xFFFAF5FF.toInt()),
                      )
                }
            )
          }
        }

        @Composable
        fun borderFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          // Pressed and hovered share one border color; every other state, including disabled,
          // gets the normal border.
          return remember(state, JewelTheme.name) {
            mutableStateOf(
                if (state.isPressed || state.isHovered)
                    retrieveColor(
                        "Timeline.LinkLabel.AgentMode.borderHovered",
                        if (isDark) "ColorPalette.Purple9" else "ColorPalette.Purple3",
                        Color(if (isDark) 0xFFB589EC.toInt() else 0xFF7444D4.toInt()),
                    )
                else
                    retrieveColor(
                        "Timeline.LinkLabel.AgentMode.borderNormal",
                        if (isDark) "ColorPalette.Purple8" else "ColorPalette.Purple4",
                        Color(if (isDark) 0xFFA571E6.toInt() else 0xFF834DF0.toInt()),
                    )
            )
          }
        }

        val borderWidth: Dp
          /**
           * Keyed on the theme name, so the value is read again after a theme switch; an
           * unspecified theme value falls back to 1.dp.
           */
          @Composable get() = remember(JewelTheme.name) {
            retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.AgentMode.borderWidth")
                .takeIf { it.isSpecified }
                ?: 1.dp
          }

        val cornerSize: CornerSize
          @Composable get() = remember(JewelTheme.name) {
            retrieveArcAsCornerSizeOrDefault("Timeline.LinkLabel.AgentMode.cornerRadius", CornerSize(6.dp))
          }

        val padding: PaddingValues
          @Composable get() = remember(JewelTheme.name) {
            retrieveInsetsAsPaddingValues(
              "Timeline.LinkLabel.AgentMode.insets",
              PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            )
          }
      }
    }

    object QueryBox {

      val padding: PaddingValues
        @Composable get() = remember(JewelTheme.name) {
          // Fallback insets are start 12, top 0, end 12, bottom 6 dp.
          retrieveInsetsAsPaddingValues("QueryBar.insets", PaddingValues(12.dp, 0.dp, 12.dp, 6.dp))
        }

      val minTextAreaHeight: Dp
        /**
         * Cached per theme; the plain function below needs no composition, so tests can call it
         * directly.
         */
        @Composable get() = remember(JewelTheme.name) { minTextAreaHeight() }

      /**
       * Computes the minimum height we want the text area to be.
       */
      @VisibleForTesting
      fun minTextAreaHeight(): Dp = retrieveIntAsDpOrUnspecified("QueryBar.minTextAreaHeight").takeIf { it.isSpecified }

        ?: 50.dp

      /**
       * Falls back to 200.dp when the theme leaves it unspecified, four times the 50.dp minimum
       * fallback.
       */
      val maxTextAreaHeight: Dp
        @Composable get() = remember(JewelTheme.name) { maxTextAreaHeight() }

      /**
       * Computes the maximum height we want the text area to be.
       */
      @VisibleForTesting
      fun maxTextAreaHeight(): Dp = retrieveIntAsDpOrUnspecified("QueryBar.maxTextAreaHeight").takeIf { it.isSpecified }

        ?: 200.dp

      val borderWidth: Dp
        @Composable get() = remember(JewelTheme.name) {
          retrieveIntAsDpOrUnspecified("QueryBar.borderWidth").takeIf { it.isSpecified } ?: 1.dp
        }
    }

  }
}

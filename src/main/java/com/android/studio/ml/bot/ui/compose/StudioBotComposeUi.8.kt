package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDp
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

object StudioBotComposeUi {

  object Timeline {

    object QueryBox {

      @get:Composable
      val inlineChipElementSpacing: Dp
        get() {
          // Read outside remember so a font-scale change reaches the key and forces a recompute.
          val fontScale = LocalDensity.current.fontScale
          // The theme name serves only as a cache key. Theme-defined values can differ per theme,
          // so a new name forces a fresh lookup.
          val theme = JewelTheme.name

          // Keyed on both theme name and font scale, so the spacing is read again after a theme
          // switch or a font-scale change. Without a key, a stale value would survive either
          // change.
          return remember(theme, fontScale) {
            // The lookup yields an unspecified Dp (NaN) when the theme lacks the key. Test it with
            // isNaN, because NaN never compares equal.
            val jewelValue =
              retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.elementSpacing")

            // Falls back to 4dp when the theme doesn't define the spacing; scaled by the font scale.
            if (jewelValue.value.isNaN()) 4.dp * fontScale else jewelValue * fontScale
          }
        }

      @get:Composable
      val dropOverlayBackgroundColor: Color
        get() =
          rememberColor(
            "QueryBar.dropOverlay.backgroundColor",
            "ColorPalette.Blue1",
            Color(0xFF25324D),
            "ColorPalette.Blue12",
            Color(0xFFEDF3FF),
          )

      @get:Composable
      val dropOverlayBorderColor: Color
        get() =
          rememberColor(
            "QueryBar.dropOverlay.borderColor",
            "ColorPalette.Blue5",
            Color(0xFF366ACE),
            "ColorPalette.Blue5",
            Color(0xFF4682FA),
          )

      @get:Composable
      val dropOverlayForegroundColor: Color
        get() =
          rememberColor(
            "QueryBar.dropOverlay.foregroundColor",
            "ColorPalette.Blue8",
            Color(0xFF548AF7),
            "ColorPalette.Blue5",
            Color(0xFF4682FA),
          )

      object StopButton {

        @get:Composable
        val background: Color
          get() =
            rememberColor(
              "Timeline.StopButton.backgroundNormal",
              "ColorPalette.Red2",
              Color(0xFF472B2B),
              "ColorPalette.Red10",
              Color(0xFFFFEBEC),
            )

        @get:Composable
        val backgroundHovered: Color
          get() =
            rememberColor(
              "Timeline.StopButton.backgroundHovered",
              "ColorPalette.Red3",
              Color(0xFF5E3838),
              "ColorPalette.Red9",
              Color(0xFFFAD4D8),
            )

        @get:Composable
        val border: Color
          get() =
            rememberColor(
              "Timeline.StopButton.border",
              "ColorPalette.Red2",
              Color(0xFF472B2B),
              "ColorPalette.Red10",
              Color(0xFFFFEBEC),
            )
      }

      object ModelPicker {

        @get:Composable
        val notificationDot: Color
          get() =
            rememberColor(
              "QueryBar.ModelPicker.notificationDot",
              "ColorPalette.Blue9",
              Color(0xFF589DF6),
              "ColorPalette.Blue4",
              Color(0xFF3574F0),
            )
      }
    }

    object ExperimentalNotice {
      @get:Composable
      val padding: PaddingValues
        get() {
          val theme = JewelTheme.name

          // The fallback insets apply when the theme defines no "ExperimentalNotice.insets" entry.
          return remember(theme) {
            retrieveInsetsAsPaddingValues(
              "ExperimentalNotice.insets",
              PaddingValues(start = 12.dp, end = 12.dp, bottom = 8.dp),
            )
          }
        }
    }

    object FreeTierPrivacyPolicyBanner {
      @get:Composable
      val padding: PaddingValues
        get() {
          val theme = JewelTheme.name

          return remember(theme) {
            retrieveInsetsAsPaddingValues(
              "FreeTierPrivacyPolicyBanner.insets",
              PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            )
          }
        }
    }

    object Thinker {
      @get:Composable
      val outerPadding: PaddingValues
        get() {
          val theme = JewelTheme.name

          return remember(theme) {
            retrieveInsetsAsPaddingValues(
              "Timeline.Thinker.outerPadding",
              PaddingValues(horizontal = 20.dp, vertical = 0.dp),
            )
          }
        }

      @get:Composable
      val innerPadding: PaddingValues
        get() {
          val theme = JewelTheme.name

          return remember(theme) {
            retrieveInsetsAsPaddingValues(
              "Timeline.Thinker.innerPadding",
              PaddingValues(start = 8.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            )
          }
        }

      @get:Composable
      val background: Color
        get() =
          rememberColor(
            "Timeline.Thinker.background",
            "ColorPalette.Gray1",
            Color(0xFF1E1F22),
            "ColorPalette.Gray14",
            Color(0xFFFFFFFF),
          )

      @get:Composable
      val cornerRadius: Dp
        get() {
          val theme = JewelTheme.name

          // Unlike inlineChipElementSpacing, the corner radius is not multiplied by the font
          // scale. It is cached only per theme.
          return remember(theme) { retrieveIntAsDp("Timeline.Thinker.cornerRadius", 8.dp) }
        }
    }
  }

}

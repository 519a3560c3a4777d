package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

// Theme-aware colours and metrics for the rounded corner box, status, and onboarding box,
// read from the Jewel theme bridge with fallback keys and defaults.
object StudioBotComposeUi {

  /**
   * Resolves one colour for the current theme. Dark themes pass the dark fallback key and default,
   * light themes the light pair.
   */
  @Composable
  private fun rememberColor(
    key: String,
    darkFallbackKey: String,
    darkDefault: Color,
    lightFallbackKey: String,
    lightDefault: Color,
  ): Color {
    val isDark = JewelTheme.isDark
    val themeName = JewelTheme.name
    // Keyed on both theme name and darkness so a theme switch rereads the colour; without the
    // keys, the first theme's value would stay cached in this composition.
    return remember(themeName, isDark) {
      if (isDark) {
        retrieveColor(key, darkFallbackKey, darkDefault)
      } else {
        retrieveColor(key, lightFallbackKey, lightDefault)
      }
    }
  }

  object RoundedCornerBox {
    val border: Color
      @Composable
      get() = rememberColor(
        "RoundedCornerBox.borderColor",
        "ColorPalette.Blue3",
        Color(0xFF35538F),
        "ColorPalette.Blue10",
        Color(0xFFC2D6FC),
      )
    val background: Color
      @Composable
      get() = rememberColor(
        "RoundedCornerBox.background",
        "ColorPalette.Blue1",
        Color(0xFF25324D),
        "ColorPalette.Blue13",
        Color(0xFFF5F8FE),
      )
    val foreground: Color
      @Composable
      get() = rememberColor(
        "RoundedCornerBox.foreground",
        "ColorPalette.Gray12",
        Color(0xFFDFE1E5),
        "ColorPalette.Gray1",
        Color(0xFF000000),
      )
    val borderWidth: Dp
      @Composable
      get() {
        val themeName = JewelTheme.name
        // Keyed on theme name only, so the width is reread after a theme switch.
        return remember(themeName) {
          val dpValue = retrieveIntAsDpOrUnspecified("RoundedCornerBox.borderWidth")
          // Dp.Unspecified carries a NaN value, so an unspecified width falls back to a 1 dp
          // border and the result is never unspecified.
          if (!dpValue.value.isNaN()) dpValue else 1.dp
        }
      }
    val cornerSize: CornerSize
      @Composable
      get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          // Uses a 4 dp corner when the theme gives no cornerRadius arc.
          retrieveArcAsCornerSizeOrDefault(
            "RoundedCornerBox.cornerRadius",
            androidx.compose.foundation.shape.CornerSize(4.dp),
          )
        }
      }
    val padding: PaddingValues
      @Composable
      get() {
        val themeName = JewelTheme.name
        return remember(themeName) {
          retrieveInsetsAsPaddingValues("RoundedCornerBox.insets", PaddingValues(8.dp))
        }
      }
  }

  object Status {
    /**
     * Dark and light both use the Green6 fallback key; only the default colour differs between
     * them.
     */
    val success: Color
      @Composable
      get() = rememberColor(
        "Status.success.backgroundColor",
        "ColorPalette.Green6",
        Color(0xFF57965C),
        "ColorPalette.Green6",
        Color(0xFF55A76A),
      )
    val error: Color
      @Composable
      get() = rememberColor(
        "Status.error.backgroundColor",
        "ColorPalette.Red7",
        Color(0xFFDB5C5C),
        "ColorPalette.Red5",
        Color(0xFFE55765),
      )
    val warning: Color
      @Composable
      get() = rememberColor(
        "Status.warning.backgroundColor",
        "ColorPalette.Yellow7",
        Color(0xFFF2C55C),
        "ColorPalette.Yellow4",
        Color(0xFFFFAF0F),
      )
    val info: Color
      @Composable
      get() = rememberColor(
        "Status.info.backgroundColor",
        "ColorPalette.Blue8",
        Color(0xFF548AF7),
        "ColorPalette.Blue4",
        Color(0xFF3574F0),
      )
    val disabled: Color
      @Composable
      get() = rememberColor(
        "Status.disabled.backgroundColor",
        "ColorPalette.Gray7",
        Color(0xFF6F737A),
        "ColorPalette.Gray8",
        Color(0xFFA8ADBD),
      )
  }

  object Onboarding {
    object Box {
      val border: Color
        @Composable
        get() = rememberColor(
          "Onboarding.Box.borderColor",
          "ColorPalette.Blue8",
          Color(0xFF548AF7),
          "ColorPalette.Blue4",
          Color(0xFF3574F0),
        )
      val background: Color
        @Composable
        get() = rememberColor(
          "Onboarding.Box.background",
          "ColorPalette.Gray1",
          Color(0xFF1E1F22),
          "ColorPalette.Gray14",
          Color(0xFFFFFFFF),
        )
      val foreground: Color
        @Composable
        get() = rememberColor(
          "Onboarding.Box.foreground",
          "ColorPalette.Gray12",
          Color(0xFFDFE1E5),
          "ColorPalette.Gray1",
          Color(0xFF000000),
        )
      val borderWidth: Dp
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            val dpValue = retrieveIntAsDpOrUnspecified("Onboarding.Box.borderWidth")
            // Same NaN check as RoundedCornerBox.borderWidth: an unspecified width becomes 1 dp.
            if (!dpValue.value.isNaN()) dpValue else 1.dp
          }
        }
      val cornerSize: CornerSize
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            retrieveArcAsCornerSizeOrDefault(
              "Onboarding.Box.cornerRadius",
              androidx.compose.foundation.shape.CornerSize(4.dp),
            )
          }
        }
      val padding: PaddingValues
        @Composable
        get() {
          val themeName = JewelTheme.name
          return remember(themeName) {
            // Onboarding insets default to 12 dp, wider than the 8 dp used by RoundedCornerBox.
            retrieveInsetsAsPaddingValues("Onboarding.Box.insets", PaddingValues(12.dp))
          }
        }
    }
  }
}

package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import com.intellij.ui.JBColor
import org.jetbrains.jewel.bridge.toComposeColor

object StudioBotComposeUi {
  object Timeline {
    object FloatingScrollToolbar {
      val border: Color
        @Composable
        get() = rememberColor(
          key = "ScrollButton.borderColor",
          darkFallbackKey = "ColorPalette.Blue3",
          darkDefault = Color(0xFF35538F),
          lightFallbackKey = "ColorPalette.Blue10",
          lightDefault = Color(0xFFC2D6FC),
        )

      val background: Color
        @Composable
        get() = rememberColor(
          key = "ScrollButton.background",
          darkFallbackKey = "ColorPalette.Blue1",
          darkDefault = Color(0xFF25324D),
          lightFallbackKey = "ColorPalette.Blue13",
          lightDefault = Color(0xFFF5F8FE),
        )

      val pressedBackground: Color
        @Composable
        get() = rememberColor(
          key = "ScrollButton.pressedBackground",
          darkFallbackKey = "ColorPalette.Blue2",
          darkDefault = Color(0xFF2E436E),
          lightFallbackKey = "ColorPalette.Blue12",
          lightDefault = Color(0xFFEDF3FF),
        )

      /**
       * In dark mode this uses the same fallback key and default as border, so hovering gives a
       * background matching the border.
       */
      val hoveredBackground: Color
        @Composable
        get() = rememberColor(
          key = "ScrollButton.hoveredBackground",
          darkFallbackKey = "ColorPalette.Blue3",
          darkDefault = Color(0xFF35538F),
          lightFallbackKey = "ColorPalette.Blue11",
          lightDefault = Color(0xFFD4E2FF),
        )
    }
  }

  object AdvertiserDialog {
    /**
     * The default is chosen only when neither the key nor the palette key resolves.
     */
    val background: Color
      @Composable
      get() = rememberColor(
        key = "AdvertiserDialog.background",
        darkDefault = Color(0xFF2B2D30),
        darkFallbackKey = "ColorPalette.Gray2",
        lightDefault = Color(0xFFFFFFFF),
        lightFallbackKey = "ColorPalette.Gray14",
      )

    val imageBorder: Color
      @Composable
      get() = rememberColor(
        key = "AdvertiserDialog.imageBorder",
        darkDefault = Color(0xFF393B40),
        darkFallbackKey = "ColorPalette.Gray3",
        lightDefault = Color(0xFFEBECF0),
        lightFallbackKey = "ColorPalette.Gray12",
      )

  }

  /**
   * Resolves a color in three steps: the theme key, then the palette fallback key, then the
   * hard-coded default. Unspecified counts as absent at each step.
   */
  private fun retrieveColor(
    key: String,
    fallbackKey: String?,
    defaultColor: Color,
  ): Color {
    retrieveColorStrictOrUnspecified(key).takeIf { it.isSpecified }?.let { return it }
    // A null fallback key skips straight to the default.
    if (fallbackKey != null) {
      retrieveColorStrictOrUnspecified(fallbackKey).takeIf { it.isSpecified }?.let { return it }
    }
    return defaultColor
  }

  // A key that JBColor cannot resolve yields Color.Unspecified.
  private fun retrieveColorStrictOrUnspecified(key: String): Color =
    try {
      // An AssertionError from the lookup is treated the same as an unresolved key.
      JBColor.get(key, JBColor.marker("JEWEL_JBCOLOR_MARKER")).toComposeColor()
    } catch (e: AssertionError) {
      null
    } ?: Color.Unspecified
}

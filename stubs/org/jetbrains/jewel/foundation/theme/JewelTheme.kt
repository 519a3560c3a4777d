// Jewel replacement: Jewel's JewelTheme, theme values read from the Swing look and feel.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import javax.swing.UIManager
import org.jetbrains.jewel.foundation.GlobalColors
import org.jetbrains.jewel.foundation.GlobalMetrics

/** Entry point to the current theme's values. */
interface JewelTheme {
  companion object {
    /** Whether the theme is dark, provided per composition; by default read from Swing. */
    val LocalIsDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf {
      UIManager.getColor("Panel.background")?.let { it.red + it.green + it.blue < 384 } ?: false
    }

    /** The theme's name, which changes whenever the theme does. */
    val name: String
      @Composable get() = if (isDark) "Dark" else "Light"

    /** Whether the theme is dark. */
    val isDark: Boolean
      @Composable get() = LocalIsDark.current

    /** The theme's shared colours. */
    val globalColors: GlobalColors
      @Composable get() = if (isDark) GlobalColors.dark else GlobalColors.light

    /** The theme's shared sizes. */
    val globalMetrics: GlobalMetrics
      @Composable get() = GlobalMetrics()

    /** The colour for text and icons here. */
    val contentColor: Color
      @Composable get() = LocalContentColor.current.takeOrElse { globalColors.text.normal }

    /** The style of ordinary text. */
    val defaultTextStyle: TextStyle
      @Composable get() = TextStyle(color = contentColor, fontSize = 13.sp, lineHeight = 16.sp)

    /** The style of code in an editor. */
    val editorTextStyle: TextStyle
      @Composable get() =
        TextStyle(
          color = contentColor,
          fontFamily = FontFamily.Monospace,
          fontSize = 13.sp,
          lineHeight = 17.sp,
        )

    /** The style of console output. */
    val consoleTextStyle: TextStyle
      @Composable get() = editorTextStyle
  }
}

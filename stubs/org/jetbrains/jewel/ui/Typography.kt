// Jewel replacement: Jewel's Typography, text styles derived from the theme's default style.
package org.jetbrains.jewel.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The theme's text styles. */
object Typography {
  /** Label text. */
  val labelTextStyle: TextStyle
    @Composable get() = JewelTheme.defaultTextStyle

  /** Text one step smaller than the default. */
  val small: TextStyle
    @Composable get() = JewelTheme.defaultTextStyle.copy(fontSize = 11.sp, lineHeight = 14.sp)

  /** Default-sized text. */
  val regular: TextStyle
    @Composable get() = JewelTheme.defaultTextStyle

  /** Text between small and default. */
  val medium: TextStyle
    @Composable get() = JewelTheme.defaultTextStyle.copy(fontSize = 12.sp, lineHeight = 15.sp)

  /** Heading styles, largest first. */
  val h0TextStyle: TextStyle
    @Composable get() = heading(25)

  val h1TextStyle: TextStyle
    @Composable get() = heading(20)

  val h2TextStyle: TextStyle
    @Composable get() = heading(17)

  val h3TextStyle: TextStyle
    @Composable get() = heading(15)

  val h4TextStyle: TextStyle
    @Composable get() = heading(14)

  /** Code text. */
  val editorTextStyle: TextStyle
    @Composable get() = JewelTheme.editorTextStyle

  /** Console text. */
  val consoleTextStyle: TextStyle
    @Composable get() = JewelTheme.consoleTextStyle

  @Composable
  private fun heading(size: Int) =
    JewelTheme.defaultTextStyle.copy(
      fontSize = size.sp,
      lineHeight = (size + 5).sp,
      fontWeight = FontWeight.Bold,
    )
}

// Host stand-in: the IDE's MarkdownFactory, which makes markdown styling that fits the theme.
package com.android.tools.adtui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/** Makes markdown styling; its links are in [linkColor]. */
class MarkdownFactory(private val linkColor: Color) {
  /** Markdown in [defaultTextStyle] with code blocks of [codeStyling]. */
  fun createStyling(
    defaultTextStyle: TextStyle,
    @Suppress("UNUSED_PARAMETER") editorTextStyle: TextStyle,
    codeStyling: MarkdownStyling.Code,
  ): MarkdownStyling = MarkdownStyling.create(defaultTextStyle, codeStyling, linkColor)

  /** Code blocks in [textStyle] with [padding] and no background or border. */
  fun createUndecoratedCodeStyling(
    textStyle: TextStyle,
    padding: PaddingValues,
  ): MarkdownStyling.Code =
    MarkdownStyling.Code(
      MarkdownStyling.Code.Fenced(
        textStyle,
        padding,
        RectangleShape,
        Color.Transparent,
        Color.Transparent,
      )
    )
}

// Jewel replacement: Jewel's MarkdownStyling, the look of rendered markdown blocks.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.linkStyle

/** The look of markdown: spacing between blocks, paragraph text and code blocks. */
class MarkdownStyling(
  val blockVerticalSpacing: Dp,
  val paragraph: Paragraph,
  val code: Code,
) {
  /** The look of paragraphs, list items and headings. */
  class Paragraph(val inlinesStyling: InlinesStyling)

  /** The look of code blocks. */
  class Code(val fenced: Fenced) {
    /** The look of fenced code blocks. */
    class Fenced(
      val editorTextStyle: TextStyle,
      val padding: PaddingValues,
      val shape: Shape,
      val background: Color,
      val borderColor: Color,
    )
  }

  companion object {
    /** Styling on [baseTextStyle] with code in [code] and links in [linkColor]. */
    fun create(baseTextStyle: TextStyle, code: Code, linkColor: Color): MarkdownStyling =
      MarkdownStyling(
        blockVerticalSpacing = 8.dp,
        paragraph =
          Paragraph(
            InlinesStyling(
              textStyle = baseTextStyle,
              inlineCode = SpanStyle(fontFamily = code.fenced.editorTextStyle.fontFamily, background = Color(0x1A808080)),
              link = SpanStyle(color = linkColor),
              emphasis = SpanStyle(fontStyle = FontStyle.Italic),
              strongEmphasis = SpanStyle(fontWeight = FontWeight.Bold),
            ),
          ),
        code = code,
      )

    /** Code blocks in [editorTextStyle] on a faint rounded background. */
    fun createCode(editorTextStyle: TextStyle, padding: PaddingValues = PaddingValues(8.dp)): Code =
      Code(Code.Fenced(editorTextStyle, padding, RoundedCornerShape(8.dp), Color(0x14808080), Color(0x33808080)))

    /** The theme's markdown styling. */
    @Composable
    fun default(): MarkdownStyling =
      create(JewelTheme.defaultTextStyle, createCode(JewelTheme.editorTextStyle), JewelTheme.linkStyle.colors.content)
  }
}

// Jewel replacement: Jewel's InlineMarkdownRenderer, inline markdown to an AnnotatedString.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import org.jetbrains.jewel.markdown.InlineMarkdown

/** Renders inline markdown as styled text with clickable links. */
class InlineMarkdownRenderer {
  /** [inlineMarkdown] styled by [styling]; links call [onUrlClicked] while [enabled]. */
  fun renderAsAnnotatedString(
    inlineMarkdown: List<InlineMarkdown>,
    styling: InlinesStyling,
    enabled: Boolean,
    onUrlClicked: ((String) -> Unit)? = null,
  ): AnnotatedString =
    buildAnnotatedString { append(inlineMarkdown, styling, enabled, onUrlClicked) }

  private fun AnnotatedString.Builder.append(
    nodes: List<InlineMarkdown>,
    styling: InlinesStyling,
    enabled: Boolean,
    onUrlClicked: ((String) -> Unit)?,
  ) {
    for (node in nodes) {
      // This stub turns only text, inline code, emphasis, strong emphasis and links into text,
      // while Jewel's default renderer also handles line breaks, images, inline HTML and custom
      // delimited nodes.
      when (node) {
        is InlineMarkdown.Text -> append(node.content)
        is InlineMarkdown.Code -> withStyle(styling.inlineCode) { append(node.content) }
        is InlineMarkdown.Emphasis ->
          withStyle(styling.emphasis) { append(node.inlineContent, styling, enabled, onUrlClicked) }
        is InlineMarkdown.StrongEmphasis ->
          withStyle(styling.strongEmphasis) { append(node.inlineContent, styling, enabled, onUrlClicked) }
        is InlineMarkdown.Link -> {
          val link =
            LinkAnnotation.Clickable(node.destination, TextLinkStyles(styling.link)) {
              if (enabled) onUrlClicked?.invoke(node.destination)
            }
          withLink(link) { append(node.inlineContent, styling, enabled, onUrlClicked) }
        }
      }
    }
  }
}

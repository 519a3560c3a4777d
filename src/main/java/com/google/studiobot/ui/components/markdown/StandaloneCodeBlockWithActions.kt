/*
 * Renders a fenced code block of a chat message. It highlights the code with the composition's
 * highlighter and shows it unwrapped in a horizontally scrolling box styled by the Markdown
 * styling, with an optional copy button laid over it. Highlighting arrives as a flow, so the plain
 * text is shown until the highlighted version is emitted.
 */
package com.google.studiobot.ui.components.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.V2Bundle
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * A code block of a chat message, highlighted for [mimeType], with a copy button at its top end
 * when [onCopyClick] is given.
 */
@Composable
fun StandaloneCodeBlockWithActions(
  code: String,
  mimeType: MimeType?,
  styling: MarkdownStyling.Code.Fenced,
  modifier: Modifier = Modifier,
  onCopyClick: (() -> Unit)? = null,
) {
  val highlighter = LocalCodeHighlighter.current
  // The flow is remembered per code, type and highlighter, so recompositions reuse it and a new
  // flow starts only when one of them changes; until it emits, the unstyled code is shown.
  val highlighted by
    remember(code, mimeType, highlighter) {
        // A null type falls back to plain text.
        highlighter.highlight(code, mimeType ?: MimeType.Known.TEXT)
      }
      .collectAsState(AnnotatedString(code))
  Box(
    modifier
      .fillMaxWidth()
      .background(styling.background, styling.shape)
      .border(1.dp, styling.borderColor, styling.shape)
      .testTag("markdown.codeBlock"),
  ) {
    HorizontallyScrollableContainer(Modifier.fillMaxWidth()) {
      // softWrap is off, so long lines run past the box and scroll sideways instead of wrapping.
      Text(
        highlighted,
        Modifier.padding(styling.padding),
        style = styling.editorTextStyle,
        softWrap = false,
      )
    }
    // Without a click handler no button is drawn at all, so the code is not covered at the top
    // end.
    if (onCopyClick != null) {
      IconButton(
        onClick = onCopyClick,
        modifier = Modifier.align(Alignment.TopEnd).testTag("markdown.codeBlock.copy"),
      ) {
        Icon(
          AllIconsKeys.Actions.Copy,
          contentDescription = V2Bundle.message("sml.studiobot.v2.trajectory.codeBlock.copy"),
        )
      }
    }
  }
}

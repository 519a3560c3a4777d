/*
 * Shows a tool call chunk in the chat timeline, either as a compact icon-and-title row or, when
 * the debug-info flag is on, inside SimpleToolCall with the call and its response spelled out.
 * DefaultToolCall picks the mode. ToolContent builds Python-style call text through
 * computeToolCallText and toValueString, then passes the call and any response to ContentPart.
 * ContentPart highlights text by MIME type and adds an ImagePreview when an image is attached.
 * ImagePreview follows the image's painter state and swaps between a spinner, the picture and a
 * fallback icon.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.showToolCallDebugInfoAsState
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment

import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

@Composable
internal fun DefaultToolCall(toolCall: ComposeChunk.ToolCall<*>, modifier: Modifier = Modifier) {
  // The flag is read as state, so toggling it recomposes this call and switches between the two
  // layouts.
  val showDebugInfo by showToolCallDebugInfoAsState()
  if (showDebugInfo) {
    SimpleToolCall(toolCall, modifier = modifier) { ToolContent(toolCall) }
  } else {
    ToolIconAndTitle(
      tool = toolCall,
      showIcon = true,
      modifier = modifier.padding(start = 8.dp),
    )
  }
}

@Composable
private fun ToolContent(toolCall: ComposeChunk.ToolCall<*>) {
  Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
    // Recomputed only when toolCall no longer equals the previous key; otherwise the cached text
    // is reused across recompositions.
    val toolCallText = remember(toolCall) { computeToolCallText(toolCall) }
    // Python highlighting fits because computeToolCallText emits call syntax such as name(arg =
    // "x"); the call side never has an image.
    ContentPart("Tool call", toolCallText, MimeType.Known.PYTHON, null)
    // The divider and response section appear only once response is non-null, so a call without a
    // response shows just the call part.
    toolCall.response?.let { codeResult ->
      Spacer(Modifier.height(6.dp))
      Divider(
        Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor
      )
      Spacer(Modifier.height(6.dp))
      ContentPart(
        "Response",
        codeResult.text(),
        toolCall.responseMimeType,
        toolCall.image,
      )
    }
  }
}

@Composable
private fun ContentPart(
  title: String,
  text: String,
  textMimeType: MimeType?,
  image: ImageAttachment?,
) {
  Column(modifier = Modifier.padding(horizontal = 6.dp)) {
    Text(
      text = title,
      color = JewelTheme.globalColors.text.info,
      style = JewelTheme.typography.medium,
    )
    Spacer(Modifier.height(6.dp))

    HorizontallyScrollableContainer(modifier = Modifier.fillMaxWidth()) {
      Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // An empty text skips the text block entirely, leaving only the image if there is one.
        if (text.isNotEmpty()) {
          if (textMimeType != null) {
            val codeHighlighter = LocalCodeHighlighter.current
            // Until the highlighter flow emits, the plain unstyled text is shown as the initial
            // value, so content never appears blank.
            val highlighted by
              codeHighlighter.highlight(text, textMimeType).collectAsState(AnnotatedString(text))
            // The remembered lambda keeps one instance across recompositions; it stops the text
            // from taking focus, while the hover override keeps the default pointer over it and
            // its children.
            val focusPropertiesScope = remember {
              { it: FocusProperties -> it.canFocus = false }
            }
            Text(
              text = highlighted,
              modifier =
                Modifier.focusProperties(focusPropertiesScope).pointerHoverIcon(
                  icon = PointerIcon.Default,
                  overrideDescendants = true,
                ),
              style = JewelTheme.editorTextStyle,
            )
          } else {
            // Only one trailing newline is removed, e.g. "ok\n\n" becomes "ok\n".
            val formattedText = remember(text) { text.removeSuffix("\n") }
            Text(text = formattedText, style = JewelTheme.editorTextStyle)
          }
        }
        if (image != null) {
          ImagePreview(image)
        }
      }
    }
  }
}

@Composable
internal fun ImagePreview(image: ImageAttachment, modifier: Modifier = Modifier) {
  // Height is held between 64 and 256 dp, so the spinner and fallback icon get room and large
  // images stay bounded.
  Box(
    modifier = modifier.fillMaxWidth().heightIn(min = 64.dp, max = 256.dp),
    contentAlignment = Alignment.Center,
  ) {
    val imagePainter by image.painter.collectAsState()
    // The cast below is needed because a delegated property is not smart-cast by the is check.
    when (imagePainter) {
      is LoadablePainter.Failed -> Icon(AllIconsKeys.FileTypes.Image, contentDescription = null)
      is LoadablePainter.Loaded ->
        Image(
          painter = (imagePainter as LoadablePainter.Loaded).painter,
          contentDescription = null,
          modifier = Modifier.clip(RoundedCornerShape(12.dp)),
        )

      is LoadablePainter.Loading -> CircularProgressIndicator()
    }
  }
}

internal fun computeToolCallText(chunk: ComposeChunk.ToolCall<*>): String {
  val name = chunk.tool.name
  val args = chunk.args
  return computeToolCallText(name, args)
}

internal fun computeToolCallText(name: String, args: Map<String, Any?>): String {
  // Example: name "read" with args {path="a", n=2} gives read(, then path = "a", and n = 2 on
  // their own indented lines, then ); empty args give read(). Arguments keep the map's iteration
  // order.
  return if (args.isEmpty()) {
    "$name()"
  } else
    name +
      "(" +
      "\n  " +
      args.entries.joinToString(",\n  ") { "${it.key} = ${toValueString(it.value)}" } +
      "\n" +
      ")"
}

private fun toValueString(value: Any?): String =
  when (value) {
    // Other CharSequences are converted to String and quoted; lists render recursively, so
    // listOf("x", 1) becomes ["x", 1]; everything else, maps included, falls back to toString().
    null -> "null"
    is String -> value.toPythonStringLiteral()
    is CharSequence -> toValueString(value.toString())
    is List<*> -> "[${value.joinToString(", ") { toValueString(it) }}]"
    else -> value.toString()
  }

private fun String.toPythonStringLiteral(): String {
  // Backslashes are escaped first so the backslashes added by later replacements are not doubled.
  // A newline becomes a backslash followed by a real line break, so multi-line values stay on
  // separate lines instead of collapsing into \n.
  return "\"" +
    replace("\\", "\\\\")
      .replace("\"", "\\\"")
      .replace("\r", "\\r")
      .replace("\n", "\\\n") + "\""
}

// Jewel replacement: Jewel's Text, handing on to Compose foundation's BasicText.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Shows [text] in the theme's text style, overridden by the given attributes. */
@Composable
fun Text(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontSize: TextUnit = TextUnit.Unspecified,
  fontStyle: FontStyle? = null,
  fontWeight: FontWeight? = null,
  fontFamily: FontFamily? = null,
  textDecoration: TextDecoration? = null,
  textAlign: TextAlign = TextAlign.Unspecified,
  lineHeight: TextUnit = TextUnit.Unspecified,
  overflow: TextOverflow = TextOverflow.Clip,
  softWrap: Boolean = true,
  maxLines: Int = Int.MAX_VALUE,
  minLines: Int = 1,
  onTextLayout: (TextLayoutResult) -> Unit = {},
  style: TextStyle = JewelTheme.defaultTextStyle,
) {
  Text(AnnotatedString(text), modifier, color, fontSize, fontStyle, fontWeight, fontFamily,
    textDecoration, textAlign, lineHeight, overflow, softWrap, maxLines, minLines, emptyMap(),
    onTextLayout, style)
}

/**
 * Shows styled [text] in the theme's text style, overridden by the given attributes; inside a
 * button it tells the button that it has a text of its own.
 */
@Composable
fun Text(
  text: AnnotatedString,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontSize: TextUnit = TextUnit.Unspecified,
  fontStyle: FontStyle? = null,
  fontWeight: FontWeight? = null,
  fontFamily: FontFamily? = null,
  textDecoration: TextDecoration? = null,
  textAlign: TextAlign = TextAlign.Unspecified,
  lineHeight: TextUnit = TextUnit.Unspecified,
  overflow: TextOverflow = TextOverflow.Clip,
  softWrap: Boolean = true,
  maxLines: Int = Int.MAX_VALUE,
  minLines: Int = 1,
  inlineContent: Map<String, InlineTextContent> = emptyMap(),
  onTextLayout: (TextLayoutResult) -> Unit = {},
  style: TextStyle = JewelTheme.defaultTextStyle,
) {
  val textColor = color.takeOrElse { style.color.takeOrElse { JewelTheme.contentColor } }
  val merged =
    style.merge(
      TextStyle(
        color = textColor,
        fontSize = fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        lineHeight = lineHeight,
        fontFamily = fontFamily,
        textDecoration = textDecoration,
        fontStyle = fontStyle,
      ),
    )
  // Passing the text to an enclosing button through LocalButtonWord happens only in this stub.
  // Jewel's Text only lays out and draws its text.
  LocalButtonWord.current?.let { SideEffect { it.text = text.text } }
  BasicText(text, modifier, merged, onTextLayout, overflow, softWrap, maxLines, minLines, inlineContent)
}

// Host stand-in: the IDE's InfoMarkdown, a block of informational markdown (Jewel's Markdown).
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.CoroutineDispatcher
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.markdown.Markdown

/**
 * Shows [text] as markdown in [textStyle]'s colour; links go to [onUrlClick]. The text is parsed
 * where it is shown, so [renderingDispatcher] and [codeBlockStyle] change nothing here.
 */
@Composable
fun InfoMarkdown(
  text: String,
  modifier: Modifier = Modifier,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  @Suppress("UNUSED_PARAMETER") renderingDispatcher: CoroutineDispatcher? = null,
  onUrlClick: ((String) -> Unit)? = null,
  @Suppress("UNUSED_PARAMETER") codeBlockStyle: TextStyle = JewelTheme.editorTextStyle,
) {
  CompositionLocalProvider(LocalContentColor provides textStyle.color) {
    Markdown(text, modifier, onUrlClick = onUrlClick ?: {})
  }
}

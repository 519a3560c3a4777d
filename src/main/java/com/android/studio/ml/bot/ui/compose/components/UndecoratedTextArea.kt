package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle

/**
 * A text area without border or outline: the text of [state] on [style]'s background and padding,
 * with [placeholder] shown while it is empty. It scrolls with [scrollState] once it is taller than
 * [modifier] allows.
 */
@Composable
fun UndecoratedTextArea(
  state: TextFieldState,
  modifier: Modifier = Modifier,
  readOnly: Boolean = false,
  style: TextAreaStyle,
  placeholder: @Composable () -> Unit = {},
  scrollState: ScrollState,
) {
  BasicTextField(
    state = state,
    modifier = modifier.background(style.background),
    readOnly = readOnly,
    textStyle = JewelTheme.defaultTextStyle.copy(color = style.content),
    cursorBrush = SolidColor(style.content),
    scrollState = scrollState,
    decorator = { innerTextField ->
      Box(Modifier.padding(style.contentPadding)) {
        if (state.text.isEmpty()) placeholder()
        innerTextField()
      }
    },
  )
}

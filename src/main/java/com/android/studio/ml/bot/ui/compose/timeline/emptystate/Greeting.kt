/*
 * Draws a two-line welcome inside AnimatedVisibility, driven by the caller's
 * MutableTransitionState, so the caller decides when it fades in.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.android.studio.ml.SmlBundle
import org.jetbrains.jewel.ui.component.Text

/**
 * Greets the user by [userName] (or without a name when null) above [secondLineText]; fades in as
 * [isVisible] becomes true.
 */
@Composable
fun Greeting(
  userName: String?,
  greetingStyle: TextStyle,
  secondLineText: String,
  secondLineStyle: TextStyle,
  isVisible: MutableTransitionState<Boolean>,
  modifier: Modifier = Modifier,
) {
  AnimatedVisibility(visibleState = isVisible, modifier = modifier, enter = fadeIn()) {
    Column {
      // With a name, the named bundle message is used with userName as its argument; otherwise the
      // message without a name is used.
      Text(
        if (userName != null) SmlBundle.message("sml.studiobot.greeting.named", userName)
        else SmlBundle.message("sml.studiobot.greeting"),
        style = greetingStyle,
      )
      Text(secondLineText, style = secondLineStyle)
    }
  }
}

/*
 * Wraps onboarding content in a bordered, rounded box. The border and the background use the same
 * shape, the box pads the content, and the content gets the box's foreground as its default color.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.Onboarding.Box as Colors
import org.jetbrains.jewel.foundation.theme.LocalContentColor

/** The framed box holding an onboarding page's content, with corners of [cornerSize]. */
@Composable
fun OnboardingBox(
  modifier: Modifier = Modifier,
  cornerSize: CornerSize = Colors.cornerSize,
  content: @Composable () -> Unit,
) {
  // One shape serves both the border and the background, so their corners match.
  val shape = RoundedCornerShape(cornerSize)
  // The border and background come before the padding in the chain, so they cover the whole box
  // and only the content is inset.
  Box(
    modifier
      .border(Colors.borderWidth, Colors.border, shape)
      .background(Colors.background, shape)
      .padding(Colors.padding)
  ) {
    // Text and icons inside take Colors.foreground unless they set their own color.
    CompositionLocalProvider(LocalContentColor provides Colors.foreground) {
      content()
    }
  }
}

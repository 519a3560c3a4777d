package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle.message
import com.android.studio.ml.bot.StudioBotFlags
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text

/**
 * Links to set up other model providers instead: AI Studio, local and remote models. A link is
 * offered only when its action is given, and none when the model manager is off.
 */
@Composable
fun ModelProvidersLinks(
  studioBotFlags: StudioBotFlags,
  modifier: Modifier = Modifier,
  onAiStudioRequested: (() -> Unit)? = null,
  onLocalRequested: (() -> Unit)? = null,
  onRemoteRequested: (() -> Unit)? = null,
) {
  if (!studioBotFlags.isModelManagerEnabled) return
  Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(message("sml.studiobot.onboarding.providers.heading"))
    onAiStudioRequested?.let { Link(message("sml.studiobot.onboarding.providers.aistudio"), it) }
    onLocalRequested?.let { Link(message("sml.studiobot.onboarding.providers.local"), it) }
    onRemoteRequested?.let { Link(message("sml.studiobot.onboarding.providers.remote"), it) }
  }
}

package com.android.studio.ml.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlBundle
import org.jetbrains.jewel.ui.component.InlineErrorBanner

/**
 * Shows the model's [error]; a usage limit reached by an individual user also tells how to reach
 * a higher tier. [onDismiss] closes it.
 */
@Composable
internal fun ModelErrorBanner(
  error: ModelError,
  onDismiss: () -> Unit,
  userInfo: GeminiUserInfo?,
  modifier: Modifier = Modifier,
) {
  val upgradePath =
    (userInfo as? GeminiUserInfo.Consumer)
      ?.upgradePath
      ?.takeIf { error is ModelError.ServerSideRateLimit }
  InlineErrorBanner(
    text = listOfNotNull(error.message, upgradePath).joinToString(" "),
    modifier = modifier.testTag("chat.timeline.modelErrorBanner"),
    linkActions = { action(SmlBundle.message("sml.studiobot.banner.dismiss"), onDismiss) },
  )
}

package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.intellij.openapi.project.Project
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.DefaultInformationBanner
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Tells the user that the assistant's service no longer, or soon no longer, serves this IDE version
 * ([policy]); a dismiss icon runs [onDismiss] when it is not null.
 */
@Composable
fun ChatDeprecationBanner(policy: DeprecationPolicy, project: Project?, onDismiss: (() -> Unit)?) {
  DefaultInformationBanner(
    Modifier.fillMaxWidth(),
    { Icon(AllIconsKeys.General.BalloonWarning, contentDescription = null) },
    null,
    {
      if (onDismiss != null) {
        iconAction(
          SmlIconsCompose.Dismiss,
          SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
          onClick = onDismiss,
        )
      }
    },
  ) {
    Text(
      SmlBundle.message(
        if (policy.isGeminiServiceSupported) "sml.studiobot.deprecation.soon"
        else "sml.studiobot.deprecation.unsupported"
      )
    )
  }
}

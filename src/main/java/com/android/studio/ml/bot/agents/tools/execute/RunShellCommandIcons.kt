/*
 * Holds icon content for the shell-command tool UI, currently only the stop button's icon.
 */
package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.icons.AllIconsKeys

internal object RunShellCommandIcons {
  // Content of the icon button that stops a running shell command.
  val stopIcon: @Composable BoxScope.(IconButtonState) -> Unit = {
    Icon(AllIconsKeys.Actions.Suspend, "Stop", Modifier.size(16.dp))
  }
}

/*
 * Supplies content for the copy and stop icon buttons: each draws a 16 dp Jewel icon and ignores
 * the button state it receives, so the icon looks the same whatever state the button is in.
 */
package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Icon contents for the run-shell-command tool call's copy and stop icon buttons.
internal object RunShellCommandIconsV1 {
  /**
   * Typed as content for an icon button, run in a BoxScope with the button's state; the
   * contentDescription labels both the command and its output.
   */
  internal val copyIcon: @Composable (BoxScope.(IconButtonState) -> Unit) = { _ ->
    org.jetbrains.jewel.ui.component.Icon(
      key = AllIconsKeys.Actions.Copy,
      contentDescription = "Copy command and output",
      modifier = Modifier.size(16.dp),
    )
  }

  /**
   * Draws the Suspend action icon, while the spoken label for it is Stop.
   */
  internal val stopIcon: @Composable (BoxScope.(IconButtonState) -> Unit) = { _ ->
    org.jetbrains.jewel.ui.component.Icon(
      key = AllIconsKeys.Actions.Suspend,
      contentDescription = "Stop",
      modifier = Modifier.size(16.dp),
    )
  }
}

package com.google.studiobot.ui.querybox

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.studiobot.ui.V2Bundle

import icons.SmlIconsCompose

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text

/**
 * A singleton holding the cached composable lambdas used by the query box.
 */
public object QueryBoxContent {

  // Title of the attach action, with the attachment limit as its argument.
  internal val attachTooltip: @Composable () -> Unit = {
    Text(V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.attachAction.title",
        25))
  }

  // Icon of the stop button.
  internal val stopIcon: @Composable () -> Unit = {
    val description = V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.stop")
    Icon(
      key = SmlIconsCompose.StopQuery,
      contentDescription = description,
      modifier = Modifier.size(16.dp)
    )
  }

  // Icon of the submit button.
  internal val submitIcon: @Composable () -> Unit = {
    val description = V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.submit")
    Icon(
      key = SmlIconsCompose.SendPrompt,
      contentDescription = description,
      tint = JewelTheme.contentColor
    )
  }
}

package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.agents.tools.execute.TerminalScreenImpl
import com.android.studio.ml.bot.agents.tools.execute.TerminalState
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

/** How a [Terminal] shows its text. */
data class TerminalSettings(val autoScroll: Boolean)

/** Terminal settings that follow new output. */
val DefaultTerminalSettings = TerminalSettings(autoScroll = true)

/** The text of [terminalState], shown as [settings] say. */
@Composable
fun Terminal(
  terminalState: TerminalState,
  settings: TerminalSettings,
  modifier: Modifier = Modifier,
) {
  TerminalScreenImpl(terminalState, modifier, settings.autoScroll)
}

/** A spinner with [message], in bold when [emphasized]. */
@Composable
fun ToolCallProgressIndicator(message: String, emphasized: Boolean, modifier: Modifier = Modifier) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CircularProgressIndicator()
    Text(
      message,
      fontWeight = if (emphasized) FontWeight.Bold else null,
      style = JewelTheme.typography.small,
    )
  }
}

/** A one-line summary of how a tool call went. */
@Composable
fun ToolCallSummary(summary: String) {
  Text(
    summary,
    color = JewelTheme.globalColors.text.info,
    maxLines = 1,
    style = JewelTheme.typography.small,
  )
}

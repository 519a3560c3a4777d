package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.aiplugin.agents.tools.execute.v1.RunShellStateProviderV1
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider

// Header actions of a restored shell command: copy action followed by a small gap.
@Composable
private fun RestoredRunShellCommandRow(
    toolHandler: RunShellStateProviderV1.Restored,
    terminalState: TerminalState,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Copying uses the effective directory along with the command, so what is copied matches
        // where it ran.
        CopyCommandAction(toolHandler.command, toolHandler.effectiveDirectory, terminalState)

        // requiredWidth keeps the 4dp gap even when the row is squeezed.
        Spacer(modifier = Modifier.requiredWidth(4.dp))
    }
}

// Body of a restored shell command: terminal output, divider and bottom bar.
@Composable
private fun RestoredRunShellCommandColumn(
    toolHandler: RunShellStateProviderV1.Restored,
    terminalState: TerminalState,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Output height follows its content but stops growing at 250dp, so long output does not
        // stretch the message.
        Box(
            modifier = Modifier.wrapContentHeight().heightIn(max = 250.dp).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // A restored command has no live process, so the terminal draws from terminalState
            // through a restored connector instead of a running one.
            ComposeTerminalWidget(terminalState, RestoredTtyConnector(""), Modifier, false, false)
        }

        // Dividing line between terminal and controls
        Divider(
            orientation = Orientation.Horizontal,
            modifier = Modifier.fillMaxWidth(),
            color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
        )

        // Bottom controls
        ShellCommandBottomBar(toolHandler, null, null)
    }
}

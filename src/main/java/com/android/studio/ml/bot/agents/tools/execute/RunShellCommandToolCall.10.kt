package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.timeline.querybox.TooltipContainer
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.typography

@Composable
private fun ApprovalRationaleColumn(approvalRationale: String) {
  Column(
    modifier = Modifier.padding(8.dp).width(300.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Markdown(approvalRationale)
  }
}

@Composable
private fun ApprovalRationaleTooltip(approvalRationale: String) {
  TooltipContainer {
    ApprovalRationaleColumn(approvalRationale = approvalRationale)
  }
}

// Shows the approval rationale tooltip, excluded from text selection.
@Composable
private fun ApprovalRationaleSelection(approvalRationale: String) {
  DisableSelection {
    ApprovalRationaleTooltip(approvalRationale = approvalRationale)
  }
}

/**
 * A link that copies the command and its output to the clipboard.
 * Uses Jewel's [Link] component.
 */
@Composable
private fun CopyOutputLink(
  toolHandler: RunShellStateProvider,
  terminalState: TerminalState,
  coroutineScope: CoroutineScope,
  clipboard: Clipboard,
  linkStyle: LinkStyle,
) {
  // The click handler is remembered keyed on handler, state, scope and clipboard, so it is rebuilt
  // only when one of those changes; linkStyle is not a key.
  Link(
    modifier = Modifier
      .pointerHoverIcon(PointerIcon.Hand),
    text = "Copy output",
    textStyle = JewelTheme.typography.small,
    style = linkStyle,
    onClick = remember(toolHandler, terminalState, coroutineScope, clipboard) {
      {
        // Built when clicked, not when composed, so the copy reflects the command, directory and
        // terminal state at that click.
        val textToCopy = generateCopyText(
          command = toolHandler.command,
          directory = toolHandler.effectiveDirectory,
          terminalState = terminalState,
        )
        // The clipboard write runs in the given scope, so the click returns without waiting for
        // it.
        coroutineScope.launch {
          copyTextToClipboard(clipboard, textToCopy)
        }
      }
    },
  )
}

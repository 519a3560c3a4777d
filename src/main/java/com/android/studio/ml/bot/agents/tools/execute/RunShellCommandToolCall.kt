package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider
import com.google.aiplugin.agents.tools.execute.Status
import com.google.studiobot.ui.trajectory.localHistoryDisposable
import com.intellij.openapi.util.Disposer

private const val TERMINAL_STATE_KEY = "com.android.studio.ml.terminalState.v2"

@Composable
fun RunShellCommandToolCall(
  toolHandler: RunShellStateProvider,
  modifier: Modifier = Modifier,
  chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex? = null,
) {
  val status by toolHandler.status.collectAsState()
  // Only show the restored view when the status is neither Waiting nor Unknown.
  if (toolHandler.isRestored() && status != Status.Waiting && status != Status.Unknown) {
    RestoredRunShellCommandToolCall(
      chunkTag,
      toolHandler as RunShellStateProvider.Restored,
      modifier,
    )
  } else {
    ActiveRunShellCommandToolCall(
      chunkTag,
      toolHandler as RunShellStateProvider.Active,
      modifier,
    )
  }
}

fun RunShellStateProvider.getOrCreateTerminalState(): TerminalState {
  // Synchronize on the uiState object to avoid races when multiple threads
  // access this state concurrently.
  synchronized(uiState) {
    var state = (uiState[TERMINAL_STATE_KEY] as? TerminalState)
    // A closed terminal is replaced rather than reused, and the new one is stored under the key so
    // later callers share it.
    if (state == null || state.isClosed) {
      // Create terminal with standard dimensions.
      state = TerminalState(150, 24)
      uiState.put(TERMINAL_STATE_KEY, state)
      // Empty restored output leaves the terminal unconnected, so a later call can still connect
      // it once output exists.
      if (this is RunShellStateProvider.Restored && output.isNotEmpty()) {
        state.connect(RestoredTtyConnector(output))
      }
    } else if (this is RunShellStateProvider.Restored && output.isNotEmpty() && !state.isConnected) {
      // Restored output may arrive after the terminal was initialized.
      state.connect(RestoredTtyConnector(output))
    }
    return state
  }
}

@Composable
private fun rememberTerminalState(toolHandler: RunShellStateProvider): TerminalState {
  val historyDisposable = localHistoryDisposable.current
  // Keyed on the handler, so recomposition reuses the same terminal and a different handler gets
  // its own.
  return remember(toolHandler) {
    toolHandler.getOrCreateTerminalState().also {
      // The terminal's disposal is tied to the history disposable.
      Disposer.register(historyDisposable, it)
    }
  }
}

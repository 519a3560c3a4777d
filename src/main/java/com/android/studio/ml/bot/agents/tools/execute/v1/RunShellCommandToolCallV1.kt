package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.timeline.LocalComposeTimelineController
import com.google.aiplugin.agents.tools.execute.v1.RunShellStateProviderV1
import com.intellij.openapi.util.Disposer

private const val TERMINAL_STATE_KEY = "com.android.studio.ml.terminalState"

// Returns the terminal state kept in the UI state, creating a new one when none exists or the old one is closed.
internal fun RunShellStateProviderV1.getOrCreateTerminalState(): TerminalState {
    // The lock makes the lookup and the store one step, so concurrent callers share a single state
    // instead of each storing their own.
    synchronized(uiState) {
        var state = uiState[TERMINAL_STATE_KEY] as? TerminalState
        if (state == null || state.isClosed) {
            state = TerminalState(
                    initialWidth = 150,
                    initialHeight = 24)
            // Store it in the UI state so later calls reuse the same instance.
            uiState[TERMINAL_STATE_KEY] = state

            // Saved output is replayed only into a newly created state, so reusing a state never
            // replays it twice.
            if (this is RunShellStateProviderV1.Restored && this.output.isNotEmpty()) {
                val connector = RestoredTtyConnector(this.output)
                state.connect(connector)
            }
        }
        return state
    }
}

@Composable
fun RunShellCommandToolCallV1(
        chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
        toolHandler: RunShellStateProviderV1,
        modifier: Modifier = Modifier
) {
    when (toolHandler) {
        is RunShellStateProviderV1.Active -> {
            ActiveRunShellCommandToolCallV1(chunkTag, toolHandler, modifier)
        }
        is RunShellStateProviderV1.Restored -> {
            RestoredRunShellCommandToolCallV1(chunkTag, toolHandler, modifier)
        }
    }
}

@Composable
private fun rememberTerminalState(toolHandler: RunShellStateProviderV1): TerminalState {
    val controller = LocalComposeTimelineController.current
    // Keyed on the handler, so a new handler gets its own state.
    return remember(toolHandler) {
        toolHandler.getOrCreateTerminalState().also {
            // The terminal state is disposed along with the timeline history; without a controller
            // it is not registered.
            controller?.historyDisposable?.let { disposable ->
                Disposer.register(disposable, it)
            }
        }
    }
}

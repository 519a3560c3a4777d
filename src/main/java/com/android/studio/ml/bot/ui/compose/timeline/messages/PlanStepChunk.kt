package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.intellij.openapi.vfs.VirtualFile

/**
 * A step of a plan the agent carries out: its [title], [description] and [state], the
 * [workLogChunks] of what it did, the files it changed and [notifications] (markdown) for the user.
 */
class PlanStepChunk(
  val title: String,
  val description: State<String>,
  val state: State<StepState>,
  val thinkerState: State<ThinkerState>,
  val workLogChunks: List<ComposeChunk>,
  val affectedFiles: List<AffectedFile>,
  val notifications: List<String>,
) : ComposeChunk {
  /** Whether the work log shows, and who opened it. */
  val expandedState: MutableState<ExpandedState> = mutableStateOf(ExpandedState.COLLAPSED)

  /** How much of a step shows. */
  enum class ExpandedState {
    COLLAPSED,
    EXPANDED_BY_USER,
    EXPANDED_WHILE_RUNNING,
  }
}

/** Where a plan step is. */
enum class StepState {
  Ongoing,
  Done,
  Cancelled,
}

/** What the agent is busy with. */
sealed interface ThinkerState {
  /** Nothing. */
  data object None : ThinkerState

  /** Waiting for the model. */
  data object Thinking : ThinkerState

  /** Running [toolCall]. */
  data class CallingTool(val toolCall: ComposeChunk.ToolCall<*>) : ThinkerState
}

/**
 * A file a plan step changed: [name] at [virtualFile] with its [icon], by [addedLinesCount] and
 * [deletedLinesCount] lines; [fileExists] turns false once the file is found gone.
 */
class AffectedFile(
  val name: String,
  val virtualFile: VirtualFile?,
  val icon: KnownIcon?,
  val addedLinesCount: Int,
  val deletedLinesCount: Int,
) {
  /** Whether the file can be opened. */
  var fileExists: Boolean by mutableStateOf(virtualFile != null)
}

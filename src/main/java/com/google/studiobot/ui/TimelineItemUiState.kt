package com.google.studiobot.ui

import androidx.compose.ui.text.TextRange
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.ui.querybox.QueryReference

/** One item of the timeline; [key] is stable across updates of the same step. */
sealed interface TimelineItemUiState {
  /** Identifies the item in the timeline list. */
  val key: String

  /**
   * A query of the user: its raw [text], the attached [files], the [references] in the text and
   * the plan [markdownComments] sent with it. Only the last query while nothing runs
   * [isActionable] (editable).
   */
  data class UserQuery(
    override val key: String,
    val text: String,
    val files: List<Blob>,
    val references: List<ReferenceMetadata>,
    val markdownComments: List<CommentsUiState>,
    val isActionable: Boolean,
    val markdownUiState: MarkdownUiState?,
  ) : TimelineItemUiState

  /** The reference [reference] over [range] of a query's text, with its tooltip when known. */
  data class ReferenceMetadata(
    val range: TextRange,
    val reference: QueryReference,
    val tooltip: String?,
  )

  /** The review [comments] on [fileName] that went with a query. */
  data class CommentsUiState(val fileName: String, val comments: List<String>)

  /** A response of the model: its text, and its thought when it gave one. */
  data class ModelResponse(
    override val key: String,
    val markdownUiState: MarkdownUiState?,
    val thoughtUiState: ThoughtUiState?,
  ) : TimelineItemUiState {
    /** The model's thought, expanded while it is being written. */
    data class ThoughtUiState(
      val markdownUiState: MarkdownUiState,
      val isExpanded: Boolean,
      val itemIndex: Int,
    )
  }

  /** The call [toolCall] (step [stepId] of [trajectoryId]) and, while it waits, its request. */
  data class ToolCall(
    override val key: String,
    val trajectoryId: String,
    val stepId: String,
    val toolCall: String,
    val arguments: Map<String, Any?>,
    val status: StepStatus,
    val payload: ToolCallPayload<*>?,
    val response: Response,
    val userRequest: UserRequestUiState?,
  ) : TimelineItemUiState

  /** A line logged for the user. */
  data class UserLog(
    override val key: String,
    val markdownUiState: MarkdownUiState,
    val severity: Severity,
  ) : TimelineItemUiState

  /** Which model wrote the turn, or that it is writing it. */
  data class ModelFooter(
    override val key: String,
    val text: String,
    val isGenerating: Boolean,
  ) : TimelineItemUiState

  /** Any other step, shown as [title] and raw [text]. */
  data class Generic(override val key: String, val title: String, val text: String) :
    TimelineItemUiState
}

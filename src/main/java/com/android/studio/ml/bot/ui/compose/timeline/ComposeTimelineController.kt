package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.staticCompositionLocalOf
import com.android.studio.ml.ChatBrandingProvider
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.agents.ConversationMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** Drives the chat timeline of the first UI. */
interface ComposeTimelineController {
  /** The project the chat works in. */
  val project: Project

  /** The parent of what the shown history holds, disposed when the history is cleared. */
  val historyDisposable: Disposable?

  /** The error of the model's last answer, or null. */
  val modelError: StateFlow<ModelError?>

  /** The session shown. */
  val activeSessionInfo: StateFlow<ActiveSessionInfo>

  /** What the timeline shows. */
  val timelineState: StateFlow<TimelineState>

  /** What the timeline tells of the chat model. */
  val modelIssueState: StateFlow<ModelIssue>

  /** The banner telling that the service ends for this IDE version. */
  val deprecationBannerState: StateFlow<DeprecationBannerState>

  /** The branding of the chat model. */
  val brandingProvider: StateFlow<ChatBrandingProvider>

  /** Whether a query runs. */
  val cancellableQueryState: StateFlow<CancellableQueryState>

  /** The tool call of the running query, or null. */
  val currentToolCall: StateFlow<ComposeChunk.ToolCall<*>?>

  /** Whether the thinker shows its whole status. */
  val isPlanExpanded: StateFlow<Boolean>

  /** Whether the history follows new output. */
  val isAutoScrollEnabled: StateFlow<Boolean>

  /** The topic label of the session. */
  val sessionTopicState: StateFlow<SessionTopicState>

  /** The query being written. */
  val queryBoxController: QueryBoxController

  /** The files attached to the next query. */
  val contextDrawerController: ContextDrawerController

  /** The changes the agent made, when the changes drawer is shown; null otherwise. */
  val agentChangesDrawerState: AgentChangesDrawerState?

  /** The feature switches. */
  val studioBotFlags: StudioBotFlags

  /** The application's assistant settings. */
  val appSettings: StudioBotAppSettings

  /** How queries are answered. */
  val responseMode: ResponseMode

  /** How the agent works on the next query, as picked in the query box. */
  val conversationMode: StateFlow<ConversationMode>

  /** Sets or clears ([error] null) the model's error. */
  fun setModelError(error: ModelError?)

  /** Makes the agent work as [mode] from the next query on. */
  fun setConversationMode(mode: ConversationMode)

  /** Hides the dismissible deprecation banner. */
  fun dismissDeprecated()

  /** Sends the query of the query box, or queues it while another query runs. */
  fun submitUserQuery(state: TimelineState.Content, modelProvider: ModelProvider)

  /** Attaches the file of the selected editor to the next query. */
  fun attachFile(state: TimelineState.Content)

  /** Tells that the timeline has faded in. */
  fun appearanceAnimationCompleted()

  /** Shows ([expanded]) or folds the thinker's whole status. */
  fun setPlanExpanded(expanded: Boolean)

  /** Stops the running query. */
  fun cancelPlan()

  /** Makes the history follow new output, or not. */
  fun setAutoScrollEnabled(enabled: Boolean)

  /** Tells that [actions] are shown on a code block. */
  fun registerChunkActions(actions: List<ChunkAction>)

  /** Tells that [actions] are no longer shown. */
  fun unregisterChunkActions(actions: List<ChunkAction>)

  /** Removes the turn [conversationId] and the turns after it. */
  fun deleteConversation(conversationId: String)

  /**
   * Sends [newText] (null: the same query) again in place of the turn [conversationId], dropping
   * it and the turns after it.
   */
  fun editAndResendQuery(conversationId: String, newText: String?, modelProvider: ModelProvider)

  /** Drops [message] from the queue. */
  fun removeFromQueue(message: QueuedMessage)

  /** Sends [message] now, stopping the running query. */
  fun sendFromQueue(message: QueuedMessage)

  /** Replaces what the agent remembers of the chat by a summary, to free context. */
  fun compressNow()
}

/** The controller of the timeline around the current composable, if any. */
val LocalComposeTimelineController = staticCompositionLocalOf<ComposeTimelineController?> { null }

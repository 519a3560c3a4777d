/*
 * Routes chat requests from other IDE features into the chat UI, either in a main-editor tab or in
 * the "StudioBot" tool window. Each submission first checks that some model provider reports
 * available models. It then resolves a conversation through ConversationManager and brings the
 * target UI to the front on the EDT dispatcher. Finally it emits a TrajectoryRequestEvent on the
 * project's event bus, addressed by a target ID ("TOOL_WINDOW" or an editor tab ID). Editor
 * submissions reroute to the tool-window path when the agent editor tab flag is off.
 */
package com.google.studiobot.controller

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.ui.api.ChatInEditorResult
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.CodeReference
import com.google.studiobot.ui.api.ConversationTarget
import com.google.studiobot.ui.api.EditorTarget
import com.google.studiobot.ui.api.FailureReason
import com.google.studiobot.ui.api.InMemoryBlob
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Path
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Implementation of [ChatInteractionService].
 *
 * Orchestrates conversation management and view transitions by coordinating between the
 * [ConversationManager] and the UI layer through a [TrajectoryRequestEventBus].
 *
 * The service follows this flow:
 * 1. Configure Conversation: Resolve or create the target conversation and attach the
 *    requested model.
 * 2. Configure EditorTab: Resolve the target editorTabId (by opening a new tab in the
 *    main editor area or interacting with the tool window).
 * 3. Emit Request: Send a UI transition request via a [TrajectoryRequestEvent] that
 *    combines both configurations.
 *
 * @property project The IntelliJ project context.
 * @property edtDispatcher Coroutine dispatcher for EDT-bound UI operations.
 * @property actionHandler Executes actions required to open new editor tabs.
 */
@StabilityInferred(parameters = 0)
class ChatInteractionServiceImpl
/**
 * The public secondary constructor fills edtDispatcher with Dispatchers.EDT and actionHandler with
 * DefaultTrajectoryActionHandler; this constructor accepts any replacements for them.
 */
internal constructor(
  val project: Project,
  private val edtDispatcher: CoroutineContext,
  private val actionHandler: TrajectoryActionHandler,
) : ChatInteractionService {

  /** Production constructor using standard system dependencies. */
  constructor(
    project: Project
  ) : this(project, Dispatchers.EDT, DefaultTrajectoryActionHandler)

  // Both per-project instances are fetched once at construction and shared by every method below.
  private val conversationManager = ConversationManager.getInstance(project)
  private val eventBus = TrajectoryRequestEventBus.getInstance(project)

  override suspend fun submitQueryInEditor(
    query: String,
    blobs: List<InMemoryBlob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    editorTarget: EditorTarget,
    conversationTarget: ConversationTarget,
  ): ChatInEditorResult {
    // The check runs before any conversation is resolved, so nothing is created or selected when
    // no provider can answer.
    if (!checkModelsAvailable()) {
      thisLogger().warn("Failed to submit query in editor: No models available")
      return ChatInEditorResult.RequestNotSubmitted(FailureReason.NO_MODELS_AVAILABLE)
    }

    if (!StudioBotFlags.getInstance().isAgentEditorTabEnabled()) {
      thisLogger().warn("Agent editor tab is disabled. Falling back to tool window.")
      // The tool-window result is translated back into an editor result, with "TOOL_WINDOW"
      // standing in as the tab ID on success.
      val result = submitQueryWithPayloadsInToolWindow(
        query,
        blobs,
        payloads,
        conversationTarget
      )
      return when (result) {
        is ChatInToolWindowResult.Success ->
          ChatInEditorResult.Success(result.conversationId, "TOOL_WINDOW")
        is ChatInToolWindowResult.RequestNotSubmitted ->
          ChatInEditorResult.RequestNotSubmitted(result.reason)
      }
    }

    // 1. Resolve the Conversation context and set its model
    val resolvedConversation = resolveConversationTarget(conversationTarget)

    // 2. Resolve the explicit editorTabId context string
    val editorTabId =
      when (editorTarget) {
        is EditorTarget.NewTab -> {
          // The fresh UUID is passed to the action handler as the controller ID and is also the
          // address of the emitted event; the file path returned by the helper is not used here.
          val newTabId = UUID.randomUUID().toString()
          launchAndCaptureEditorTabAction(resolvedConversation.id, newTabId)
          newTabId
        }
        is EditorTarget.ExistingTab -> {
          // An empty ID is only logged; the focus attempt and the event emission still go ahead.
          if (editorTarget.editorTabId.isEmpty()) {
             thisLogger().warn("Provided existing editor tab ID is empty")
          }
          // Focus the existing tab in the main editor area before emitting the event.
          withContext(edtDispatcher) {
            val fileEditorManager = FileEditorManager.getInstance(project)
            // The existing tab ID is matched against open files' paths, so it has to equal a file
            // path for focusing to happen; if nothing matches, the event is still emitted.
            val targetFile =
              fileEditorManager.openFiles.find { it.path == editorTarget.editorTabId }
            if (targetFile != null) {
              fileEditorManager.openFile(targetFile, true)
            } else {
              thisLogger()
                .warn("Existing editor tab not found: ${editorTarget.editorTabId}")
            }
          }
          editorTarget.editorTabId
        }
      }

    // Only an ExistingTab with an empty ID can reach this, because the NewTab branch always
    // produces a non-empty UUID.
    if (editorTabId.isEmpty()) {
        thisLogger().warn("Resolved editorTabId is empty before emitting trajectory event")
    }

    // 3. Delegate to the UI via the Event Bus
    // This tells the specific editorTabId to switch to the conversationId we just prepared.
    eventBus.emitRequest(
      TrajectoryRequestEvent.SelectConversationAndSubmitQuery(
        editorTabId,
        resolvedConversation.id,
        query,
        blobs,
        payloads,
      )
    )

    // The returned tab ID is the same value the event was addressed to.
    return ChatInEditorResult.Success(resolvedConversation.id, editorTabId)
  }

  override suspend fun submitQueryWithPayloadsInToolWindow(
    query: String,
    blobs: List<InMemoryBlob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    conversationTarget: ConversationTarget,
  ): ChatInToolWindowResult {
    if (!checkModelsAvailable()) {
      thisLogger().warn("Failed to submit query in tool window: No models available")
      return ChatInToolWindowResult.RequestNotSubmitted(FailureReason.NO_MODELS_AVAILABLE)
    }

    val resolvedConversation = resolveConversationTarget(conversationTarget)

    // Ensure the tool window is visible/active
    withContext(edtDispatcher) {
      // A missing tool window is only logged and the event is still emitted, unlike
      // openConversationInToolWindow, which returns false in that case.
      val toolWindowManager = ToolWindowManager.getInstance(project)
      val studioBotToolWindow =
        toolWindowManager.getToolWindow("StudioBot")

      if (studioBotToolWindow != null) {
        studioBotToolWindow.activate(null)
      } else {
        thisLogger().warn("QueryWithPayloads - TrajectoryHistory tool window not found")
      }
    }

    // Delegate to the Tool Window instance via a well-known "TOOL_WINDOW" target ID.
    eventBus.emitRequest(
      TrajectoryRequestEvent.SelectConversationAndSubmitQuery(
        "TOOL_WINDOW",
        resolvedConversation.id,
        query,
        blobs,
        payloads,
      )
    )

    // Success means the event was emitted; nothing here waits for the UI to process it.
    return ChatInToolWindowResult.Success(resolvedConversation.id)
  }

  override suspend fun submitQueryInToolWindow(
    query: String,
    blobs: List<InMemoryBlob>,
    fileReferences: List<Path>,
    conversationTarget: ConversationTarget,
  ): ChatInToolWindowResult {
    // Append each referenced file's name to the query and collect a matching reference payload.
    var finalQuery = query
    // finalQuery is threaded through each call, so every range is an offset into the growing
    // string. For example, "Explain" with /a/Foo.kt and /b/Bar.kt becomes "Explain Foo.kt Bar.kt",
    // with ranges 8–14 and 15–21.
    val payloads = buildList {
      for (path in fileReferences) {
        val (updatedQuery, reference) = addFileReferenceToQuery(finalQuery, path)
        finalQuery = updatedQuery
        add(reference)
      }
    }
    return submitQueryWithPayloadsInToolWindow(finalQuery, blobs, payloads, conversationTarget)
  }

  override suspend fun openConversationInToolWindow(conversationId: String): Boolean {
    // The lookup runs on the caller's context and only activation is moved to the EDT; when the
    // window is missing, no event is emitted.
    val toolWindowManager = ToolWindowManager.getInstance(project)
    val studioBotToolWindow =
      toolWindowManager.getToolWindow("StudioBot")

    if (studioBotToolWindow == null) {
      thisLogger().warn("OpenConversation - TrajectoryHistory tool window not found")
      return false
    }

    withContext(edtDispatcher) {
      studioBotToolWindow.activate(null)
    }

    eventBus.emitRequest(TrajectoryRequestEvent.SelectConversation("TOOL_WINDOW", conversationId))
    return true
  }

  override suspend fun addCodeReferenceInToolWindow(reference: CodeReference): Boolean {
    val toolWindowManager = ToolWindowManager.getInstance(project)
    val studioBotToolWindow =
      toolWindowManager.getToolWindow("StudioBot")

    if (studioBotToolWindow == null) {
      thisLogger().warn("AddCodeReference - TrajectoryHistory tool window not found")
      return false
    }

    withContext(edtDispatcher) { studioBotToolWindow.activate(null) }

    eventBus.emitRequest(TrajectoryRequestEvent.AddCodeReference("TOOL_WINDOW", reference))
    return true
  }

  // Suspends until the first Loaded state appears, with no timeout. A new target uses the generic
  // agent when no configuration is given. An existing target that cannot be found falls back to an
  // empty loaded conversation or a new generic one; no model is configured on that branch.
  private suspend fun resolveConversationTarget(conversationTarget: ConversationTarget): Conversation {
    // Wait until the conversations have been loaded.
    conversationManager.conversationsState.filterIsInstance<ConversationsState.Loaded>().first()
    return when (conversationTarget) {
      is ConversationTarget.NewConversation -> {
        // The model is applied only if modelId is non-null and ModelApiProvider.findModel resolves
        // it; otherwise the conversation keeps whatever the manager gave it.
        val config = conversationTarget.agentConfiguration ?: AgentConfigurations.genericAgent()
        val conversation = conversationManager.createConversation(config)
        conversation.configureWithModel(conversationTarget.modelId)
        conversation
      }
      is ConversationTarget.Existing -> {
        conversationManager.getConversation(conversationTarget.conversationId) ?: run {
          thisLogger().warn("Target conversation [${conversationTarget.conversationId}] not found. Creating new instead.")
          findExistingEmptyConversation() ?: conversationManager.createConversation(AgentConfigurations.genericAgent())
        }
      }
    }
  }

  // Diffs the open-file set before and after the action, so the new tab is found only if the
  // handler opens it before returning inside this EDT block. It returns that file's path, or ""
  // when no new file appeared; if several appeared, the first one found wins.
  private suspend fun launchAndCaptureEditorTabAction(conversationId: String, controllerId: String): String {
    return withContext(edtDispatcher) {
      val fileEditorManager = FileEditorManager.getInstance(project)
      val filesBefore = fileEditorManager.openFiles.toSet()
      actionHandler.performNewTabAction(project, conversationId, controllerId)
      val newFile = fileEditorManager.openFiles.find { it !in filesBefore }
      if (newFile == null) {
        thisLogger().warn("No new editor tab was opened for conversation $conversationId")
      }
      newFile?.path ?: ""
    }
  }

  private fun checkModelsAvailable(): Boolean {
    // Reads each provider's current state without waiting, so a provider still initializing counts
    // as unavailable.
    return ModelApiProvider.EP_NAME.extensionList.any { provider ->
      val state = provider.state.value
      state is ModelApiProviderState.Available && state.models.isNotEmpty()
    }
  }

  /**
   * Appends the file name of [path] to [currentQuery] and returns the updated query together
   * with a reference payload covering the appended name.
   */
  private fun addFileReferenceToQuery(
    currentQuery: String,
    path: Path,
  ): Pair<String, UserQueryStep.UserQueryPayload.Reference> {
    // fileName is null for a root path, in which case the whole path string becomes the visible
    // name.
    val shortName = path.fileName?.toString() ?: path.toString()
    val detailedName = path.toAbsolutePath().toString()
    // A separating space is added only after non-whitespace text; "Fix " or "" gets no prefix. For
    // example, "Fix" plus Foo.kt gives start 4 and end 10.
    val prefix = if (currentQuery.isNotEmpty() && !currentQuery.last().isWhitespace()) " " else ""
    val textToAppend = prefix + shortName
    val textRangeStart = currentQuery.length + prefix.length
    val textRangeEnd = textRangeStart + shortName.length
    val updatedQuery = currentQuery + textToAppend
    // The absolute path fills both the first and the fifth argument, and the short name is the
    // displayed text covered by the range.
    val reference =
      UserQueryStep.UserQueryPayload.Reference(
        detailedName,
        textRangeStart,
        textRangeEnd,
        shortName,
        detailedName,
        UserQueryStep.UserQueryPayload.ReferenceCategory.FILES,
      )
    return Pair(updatedQuery, reference)
  }

  private suspend fun findExistingEmptyConversation(): Conversation? {
    // Find the first loaded conversation that has no user query yet
    val loadedConversations =
      (conversationManager.conversationsState.value as? ConversationsState.Loaded)
        ?.conversations
        ?: return null
    // Takes the first conversation without a user query in the Loaded list's own order; if the
    // list is not currently Loaded or has no empty conversation, the caller creates a new one.
    val newestEmpty = loadedConversations.firstOrNull { !it.hasUserQuery() } ?: return null
    // Re-fetches by ID through the manager so the returned object comes from getConversation, and
    // yields null if that lookup fails.
    return conversationManager.getConversation(newestEmpty.id) ?: return null
  }

  // Leaves the conversation unchanged when modelId is null or unknown; otherwise it pairs the
  // found model with a default RunConfig and the agent default generation settings.
  private suspend fun Conversation.configureWithModel(modelId: ModelId?) {
    if (modelId != null) {
      val selectedApi = ModelApiProvider.findModel(modelId)
      if (selectedApi != null) {
        this.configureWith(
          selectedApi,
          RunConfig(),
          GenerationConfig.defaultForAgent(),
        )
      }
    }
  }

}

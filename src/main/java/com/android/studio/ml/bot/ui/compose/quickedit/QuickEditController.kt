/*
 * Runs an inline quick-edit session in one editor: it highlights the selected code (or the caret
 * line), builds a custom agent whose instructions carry the file path and that snippet, and sends
 * the typed query through a new conversation for each submission. Conversation events drive state
 * flows for generating, completion, a continue-in-chat prompt and an error message, which the UI
 * observes. The selected model comes from the model picker, and timing and outcome are logged as
 * metrics when a query finishes. The session ends through `onClose`, either from the UI actions or
 * automatically once changes that appeared have all been resolved after completion. `dispose`
 * removes the highlight and the conversation listener.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.util.getCoroutineScope
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.ui.api.ChatInteractionService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.wm.ToolWindow
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Settings, flags and the model set manager are passed as factories, and both dispatchers can be
 * injected so the EDT and background work can be replaced.
 */
internal class QuickEditController(
  val project: Project,
  val editor: Editor,
  val scope: CoroutineScope,
  val onClose: () -> Unit,
  private val edtDispatcher: CoroutineContext = Dispatchers.EDT,
  private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
  val queryBoxController: QueryBoxController =
    QueryBoxController.create(
      project,
      scope,
      conversationUUID = flowOf(UUID.randomUUID().toString()),
      edtDispatcher,
      defaultDispatcher,
    ),
  val agentChangesDrawerState: AgentChangesDrawerState = AgentChangesDrawerState(project, scope),
  val toolWindow: ToolWindow?,
  modelSetManager: () -> ModelSetManager,
  studioBotSettings: () -> StudioBotSettings = { StudioBotSettings.getInstance() },
  studioBotFlags: () -> StudioBotFlags = { StudioBotFlags.getInstance() },
) : Disposable, ConversationListener {
  private val conversationManager = ConversationManager.getInstance(project)

  // Null until the first submit, then replaced by each `submitQuery`, so listeners and metadata
  // always follow the latest conversation.
  private var currentConversation = MutableStateFlow<Conversation?>(null)

  // Switches to the metadata flow of whichever conversation is current and yields null when there
  // is none. It is started eagerly so the model picker sees a value at once.
  @OptIn(ExperimentalCoroutinesApi::class)
  private val activeConversationMetadata =
    currentConversation
      .flatMapLatest { it?.metadata ?: flowOf(null) }
      .stateIn(scope, SharingStarted.Eagerly, null)

  val modelPickerController =
    ModelPickerController(
      project,
      scope,
      activeConversationMetadata,
      studioBotSettings,
      ModelApiProvider.EP_NAME.extensionList,
      { modelApi ->
        scope.launch {
          // A model picked mid-session reconfigures the current conversation with the same run and
          // generation settings that `submitQuery` uses.
          currentConversation.value?.configureWith(modelApi, RunConfig(), quickEditGenerationConfig)
        }
      },
      modelSetManager,
      studioBotFlags,
    )

  private val _isGenerating = MutableStateFlow(false)
  private val _isTaskCompleted = MutableStateFlow(false)
  private val _continueInChat = MutableStateFlow<String?>(null)
  private val _errorMessage = MutableStateFlow<String?>(null)
  // The one-slot buffer lets `tryEmit` succeed without suspending; a request made while one is
  // still buffered is dropped.
  private val _requestUpdate = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  private var activityTimeoutJob: Job? = null
  private var startTime: TimeSource.Monotonic.ValueTimeMark? = null
  private var timeToFirstToken: Duration? = null
  // Records whether the changes drawer has been non-empty since the last submit or `clearStatus`.
  // It is atomic because the combine collector writes it and the background generation job reads
  // it.
  private val everHadChanges = AtomicBoolean(false)

  // Captured at construction, before `init` clears the editor selection, so later prompts still
  // get the snippet.
  private val capturedSelection: Attachment.CodeSelection? =
    QuickEditContextExtractor.selectedCode(project, editor)

  val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()
  val isTaskCompleted: StateFlow<Boolean> = _isTaskCompleted.asStateFlow()
  val continueInChat: StateFlow<String?> = _continueInChat.asStateFlow()
  val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
  val requestUpdate: SharedFlow<Unit> = _requestUpdate.asSharedFlow()
  val hasChanges: StateFlow<Boolean> =
    agentChangesDrawerState.changes
      .map { it.isNotEmpty() }
      .stateIn(
        scope,
        SharingStarted.Eagerly,
        initialValue = agentChangesDrawerState.changes.value.isNotEmpty(),
      )

  private var generationJob: Job? = null
  private var selectionHighlighter: RangeHighlighter? = null
  internal var isTransferredToChat = false

  init {
    // Auto-close rule, for example: an edit appears (`everHadChanges` becomes true), the task
    // completes, and the user accepts or rejects every change so the list is empty while not
    // generating, which closes the panel. A run that never produced changes does not close by
    // itself.
    combine(hasChanges, isTaskCompleted, isGenerating) { hasChanges, isTaskCompleted, isGenerating ->
        if (hasChanges) {
          everHadChanges.set(true)
        }

        if (!hasChanges && everHadChanges.get() && isTaskCompleted && !isGenerating) {
          onClose()
        }
      }
      .launchIn(scope)

    scope.launch(edtDispatcher) {
      val selectionModel = editor.selectionModel
      val range =
        if (selectionModel.hasSelection()) {
          TextRange(selectionModel.selectionStart, selectionModel.selectionEnd)
        } else {
          val line = editor.document.getLineNumber(editor.caretModel.primaryCaret.offset)
          TextRange(editor.document.getLineStartOffset(line), editor.document.getLineEndOffset(line))
        }
      // The selection is dropped and replaced by a highlighter one layer below selection, so the
      // range stays marked while focus moves to the query box.
      selectionModel.removeSelection()

      selectionHighlighter =
        editor.markupModel.addRangeHighlighter(
          EditorColors.IDENTIFIER_UNDER_CARET_ATTRIBUTES,
          range.startOffset,
          range.endOffset,
          HighlighterLayer.SELECTION - 1,
          HighlighterTargetArea.EXACT_RANGE,
        )
    }
  }

  fun submitQuery() {
    // Status is reset before the blank check, so even an empty query clears earlier messages.
    _isTaskCompleted.value = false
    _continueInChat.value = null
    _errorMessage.value = null
    everHadChanges.set(false)
    val query = queryBoxController.queryBoxState.textFieldState.text.toString()
    if (query.isBlank()) return

    val v2Model =
      modelPickerController.selectedModel.value
        ?: run {
          logger.warn(
            "Unable to find selected model, picking the first available model instead."
          )
          // With no model at all the method returns before the generating flag or timer is
          // touched.
          ModelApiProvider.getModels().firstOrNull() ?: return
        }

    _isGenerating.value = true
    resetActivityTimer()
    startTime = TimeSource.Monotonic.markNow()
    timeToFirstToken = null
    // The old job is cancelled and the old conversation unhooked, so its late events cannot change
    // this session's flags.
    generationJob?.cancel()
    currentConversation.value?.removeListener(this@QuickEditController)

    val agentConfiguration = createAgentConfiguration()
    val conversation = conversationManager.createConversation(agentConfiguration)
    conversation.addListener(this@QuickEditController)
    currentConversation.value = conversation

    // Runs on the project's scope rather than the panel's, so a run handed to the chat window can
    // outlive the panel; `dispose` cancels it otherwise.
    generationJob =
      getCoroutineScope(project).launch(defaultDispatcher) {
        try {
          val activeConversation = currentConversation.value
          activeConversation?.configureWith(
            v2Model,
            RunConfig(),
            quickEditGenerationConfig,
          )

          withContext(edtDispatcher) {
            queryBoxController.submitQueryOnEdt(
              this@QuickEditController,
              blockingThisQueryExecution = false,
            )
          }

          // The query's result is reported through `onUserQueryFinished`, not through this call.
          activeConversation?.submitUserQuery(query, emptyList(), emptyList())
        } catch (e: Exception) {
          if (isActive) {
            _isGenerating.value = false
            activityTimeoutJob?.cancel()
          }
          // The generating flag and timer are cleared before cancellation is rethrown, unless this
          // run itself was cancelled; whoever cancelled it then owns that state.
          if (e is CancellationException) {
            throw e
          }

          // A generic error is shown only when no edits were made, so partial work is not reported
          // as failure.
          if (!everHadChanges.get()) {
            _errorMessage.value =
              SmlBundle.message("sml.studiobot.timeline.error.generic.title")
          }
        }
      }
  }

  internal fun createAgentConfiguration(): AgentConfiguration {
    val currentFile = QuickEditContextExtractor.currentFile(project)
    val contextCode =
      capturedSelection ?: QuickEditContextExtractor.selectedCode(project, editor)
    val agentPrompt =
      PromptSectionOperationBuilder.build {
        replace(
          PromptSectionType.SYSTEM_INSTRUCTIONS,
          buildString {
            appendLine("The user wants to perform a quick edit on their selected code.")

            currentFile?.let { file ->
              val relativePath = file.projectRelativePath
              appendLine("The current file is: ${relativePath ?: file.path}")
            }

            contextCode?.let {
              val lineStart = it.startLine + 1
              val lineEnd = it.endLine + 1
              appendLine("The relevant code snippet from the file is (lines $lineStart-$lineEnd):")
              appendLine("```")
              appendLine(it.selection)
              appendLine("```")
            }
          },
        )
      }

    return AgentConfigurations.customAgent(
      customSections = agentPrompt,
      toolIds = ToolSetId.defaultAgentToolList.filter { it != ToolSetId.ASK_USER }.toSet(),
      skills = emptyList(),
      isEditable = true,
    )
  }

  // A step that waits for the user stops the generating state and its timer, and offers to
  // continue in the chat window.
  override fun onToolCallStatusChanged(event: ConversationEvent.ToolCallStatusChanged) {
    if (event.step.status == StepStatus.WAITING_FOR_USER) {
      _continueInChat.value =
        SmlBundle.message("sml.studiobot.quickedit.waiting.for.user")
      _isGenerating.value = false
      activityTimeoutJob?.cancel()
    }
  }

  override fun onModelResponseReceived(event: ConversationEvent.ModelResponseReceived) {
    // Only the first model response after a submit sets the time to first token.
    if (timeToFirstToken == null) {
      timeToFirstToken = startTime?.elapsedNow()
    }
  }

  // Clears the generating state and marks completion, then logs either an error event or a
  // response event tagged with the model and trajectory.
  override fun onUserQueryFinished(event: ConversationEvent.UserQueryFinished) {
    _isGenerating.value = false
    _isTaskCompleted.value = true
    activityTimeoutJob?.cancel()
    val duration = startTime?.elapsedNow() ?: Duration.ZERO

    val model = modelPickerController.selectedModel.value
    val smlMetadata =
      SmlMetadata(
        modelId = model?.config?.id,
        serviceName = model?.config?.providerClass,
        trajectoryId = event.trajectoryId,
      )
    val error = event.error
    if (error != null) {
      MetricsReporter.getInstance()
        .logChatBotEvent(ChatBotEvent.BotResponseError(smlMetadata, error))
      if (!everHadChanges.get()) {
        // The error text is flattened to one line for the panel, with a fixed fallback when the
        // exception has no message.
        _errorMessage.value = error.message?.replace("\n", " ")?.trim() ?: "Error occurred"
      }
    } else {
      MetricsReporter.getInstance()
        .logChatBotEvent(
          ChatBotEvent.BotResponse(
            metadata = smlMetadata,
            duration = duration,
            timeToFirstToken = timeToFirstToken ?: duration,
            chatMode = ChatBotEvent.BotResponse.ChatMode.QUICK_EDIT,
          )
        )
    }
  }

  // While a run is still generating, changes are accepted but the panel stays open.
  fun accept() {
    agentChangesDrawerState.acceptAllChanges()
    if (!isGenerating.value) {
      cancel()
    }
  }

  // Stops the generation and timeout jobs, clears the generating flag and closes the panel.
  fun cancel() {
    generationJob?.cancel()
    generationJob = null
    activityTimeoutJob?.cancel()
    _isGenerating.value = false
    onClose()
  }

  override fun dispose() {
    selectionHighlighter?.let {
      // Removal of the highlighter is queued onto the Swing event thread.
      SwingUtilities.invokeLater { editor.markupModel.removeHighlighter(it) }
      selectionHighlighter = null
    }

    // After a transfer to chat the run is left going so the chat window can continue it.
    if (!isTransferredToChat) {
      generationJob?.cancel()
    }
    currentConversation.value?.removeListener(this)
  }

  // Only `submitQuery` calls this. Thirty seconds after that call, if the run is still generating,
  // the panel suggests continuing in chat.
  private fun resetActivityTimer() {
    activityTimeoutJob?.cancel()
    activityTimeoutJob =
      scope.launch(defaultDispatcher) {
        delay(ACTIVITY_TIMEOUT)
        if (_isGenerating.value) {
          _continueInChat.value =
            SmlBundle.message("sml.studiobot.quickedit.generationTimeout")
        }
      }
  }

  fun forceStop() {
    // Changes are rolled back before the panel closes.
    agentChangesDrawerState.rollbackAllChanges()
    cancel()
  }

  // Does the same reset as the start of `submitQuery`, but leaves the generating flag and jobs
  // alone.
  fun clearStatus() {
    _isTaskCompleted.value = false
    _continueInChat.value = null
    _errorMessage.value = null
    everHadChanges.set(false)
  }

  // Logs the hand-off and sets `isTransferredToChat` before `onClose`, so a `dispose` reached from
  // closing will not cancel the run.
  fun openConversationInChatWindow() {
    MetricsReporter.getInstance()
      .logChatBotEvent(ChatBotEvent.BotInvoked(ChatBotEvent.EntryPoint.QUICK_EDIT))

    isTransferredToChat = true
    val conversation = currentConversation.value

    if (conversation != null) {
      // The project's scope, as for the generation: onClose() cancels this panel's scope.
      getCoroutineScope(project).launch {
        ChatInteractionService.getInstance(project)
          .openConversationInToolWindow(conversation.id)
      }
    }
    onClose()
  }

  // Emits a signal that the UI collects from `requestUpdate`; it never suspends.
  fun requestUpdate() {
    _requestUpdate.tryEmit(Unit)
  }

  companion object {
    private val logger = thisLogger()
    private val ACTIVITY_TIMEOUT = 30.seconds
  }
}

/*
 * Builds and drives the UI state for one project's agent chat panel, and routes UI events and
 * outside requests back into the controllers that own each concern. ActiveConversationOrchestrator
 * decides which conversation is active, and its id and state feed the query box, plan banner,
 * model picker, permissions controller and timeline mapping. The screen machine picks the screen,
 * and uiState swaps its input flows with flatMapLatest whenever that screen changes. Before a
 * query is sent, it is trimmed and its references and attachments become payloads and blobs. The
 * conversation is then configured with the selected model and the query is submitted.
 */
package com.google.studiobot.controller

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.agentsdk.conversations.ConversationState
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.models.AgentType
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.controller.planning.ImplementationPlanBannerProvider
import com.google.studiobot.controller.planning.PlanningModeV2Manager
import com.google.studiobot.controller.querybox.navigate
import com.google.studiobot.controller.querybox.toSdkCategory
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.ui.BannerUiState
import com.google.studiobot.ui.ContextUsageUiState
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.OpenInNewTabButtonState
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.TierBadgeEvent
import com.google.studiobot.ui.TierBadgeUiState
import com.google.studiobot.ui.TimelineUiState
import com.google.studiobot.ui.TopBarUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.api.InMemoryBlob
import com.google.studiobot.ui.querybox.QueryBoxState
import com.google.studiobot.ui.querybox.QueryBoxUiState
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.InMemoryImageAttachment
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.util.coroutines.flow.mapStateIn
import com.intellij.testFramework.BinaryLightVirtualFile
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlin.coroutines.CoroutineContext

/**
 * Owns the per-panel controllers and exposes uiState plus the handleEvent and handleRequest entry
 * points. Collaborators can be swapped through constructor lambdas and dispatchers. controllerId
 * is compared with "TOOL_WINDOW" to decide whether the open-in-new-tab button is shown, so with
 * the default id the button stays hidden. All launched work and every eager stateIn run in
 * coroutineScope, so cancelling that scope stops every collection started here.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TrajectoryUiController(
  private val project: Project,
  private val coroutineScope: CoroutineScope,
  internal val controllerId: String = "trajectory-ui-controller",
  modelProviders: Iterable<ModelApiProvider> = ModelApiProvider.EP_NAME.extensionList,
  private val contextSharingSettingProvider: ContextSharingSettingProvider? = ContextSharingSettingProvider.firstOrNull(),
  initialConversationId: String? = null,
  settings: () -> StudioBotSettings = { StudioBotSettings.getInstance() },
  modelSetManager: () -> ModelSetManager = { ModelSetManager.getInstance() },
  private val studioBotFlags: () -> StudioBotFlags = { StudioBotFlags.getInstance() },
  private val tierBadgePresenter: TierBadgePresenter? = TierBadgePresenter.firstOrNull(),
  private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
  private val edtDispatcher: CoroutineContext = Dispatchers.EDT,
  private val hideToolWindow: () -> Unit =
      { ToolWindowManager.getInstance(project).getToolWindow("StudioBot")?.hide() },
  private val geminiApiStatusProvider: GeminiApiStatusProvider = GeminiApiStatusProvider.getInstance(),
) : Disposable {
  private val conversationManager = ConversationManager.getInstance(project)
  private val draftService = ConversationDraftService.getInstance(project)
  // Supplies the onboarding flow for the Onboarding screen and handles setup actions coming from
  // both the model picker and onboarding events.
  private val providerSetupController =
      ProviderSetupController(project, modelProviders)
  private val logger = Logger.getInstance(TrajectoryUiController::class.java)

  // Maps each deprecation policy emission to whether the Gemini service is still supported; the
  // first init block collects it.
  private val isGeminiServiceSupportedFlow: Flow<Boolean> =
      geminiApiStatusProvider.deprecationPolicyFlow.map { policy -> policy.isGeminiServiceSupported }

  // Single owner of the active conversation. Its activeConversationId and activeConversation flows
  // are handed to the query box, plan banner, model picker, permissions controller and the state
  // flows below, so they all follow the same selection.
  internal val conversationOrchestrator: ActiveConversationOrchestrator =
      ActiveConversationOrchestrator(
          conversationManager = conversationManager,
          coroutineScope = coroutineScope,
          initialConversationId = initialConversationId,
      )

  // Bound to the active conversation id; query submission reads its text field state, inline
  // references and image attachments directly.
  private val queryBoxController =
      QueryBoxController.create(
          project = project,
          coroutineScope = coroutineScope,
          activeConversationID = conversationOrchestrator.activeConversationId,
          edtDispatcher = edtDispatcher,
          defaultDispatcher = defaultDispatcher,
      )

  // Timeline mapping renders markdown through the project's markdown processor and resolves
  // reference icons through the IDE resolver.
  private val markdownUiStateMapper = MarkdownUiStateMapper(MarkdownProcessorService.getInstance(project))
  // Reconciled with the visible tool calls on every conversation state change, and emptied when
  // there is no trajectory and on dispose.
  val toolPresenterStore = ToolPresenterStoreImpl(project)
  private val referenceIconResolver = IdeReferenceIconResolver(project)
  private val timelineUiStateMapper = TimelineUiStateMapper(markdownUiStateMapper, referenceIconResolver)
  // Supplies the implementation plan banner for the active conversation, and a click on it calls
  // openImplementationPlan. It is appended after the extension-point banner providers in
  // timelineBannerController.
  private val implementationPlanBannerProvider = ImplementationPlanBannerProvider(
    activeConversationId = conversationOrchestrator.activeConversationId,
    planningModeManager = project.service<PlanningModeV2Manager>(),
    onOpenPlan = ::openImplementationPlan,
  )

  private val modelPickerController =
      ModelPickerController(
          project = project,
          scope = coroutineScope,
          activeConversationMetadata = conversationOrchestrator.activeConversation.mapStateIn(coroutineScope) {
            // The picker only sees the metadata of the active conversation, and null when none is
            // active.
            it?.state?.metadata
          },
          settings = settings,
          providers = modelProviders,
          onModelSelected = { modelApi ->
            coroutineScope.launch {
              // Picking a model reconfigures the active conversation at once, with a fresh
              // RunConfig and the default agent generation config. With no active conversation
              // nothing is configured.
              conversationOrchestrator.activeConversation.value?.conversation?.configureWith(
                  modelApi,
                  RunConfig(),
                  GenerationConfig.defaultForAgent(),
              )
            }
          },
          modelSetManager = modelSetManager,
          studioBotFlags = studioBotFlags,
      )

  // Produces the banner list for the Timeline screen; URL clicks in banners navigate inside the
  // project.
  private val timelineBannerController =
    TimelineBannerController(
      project = project,
      coroutineScope = coroutineScope,
      markdownUiStateMapper = markdownUiStateMapper,
      onUrlClick = { path -> com.google.studiobot.agentsdk.utils.navigateToPath(project, path) },
      providers = TimelineBannerProvider.EP_NAME.extensionList + implementationPlanBannerProvider,
      selectedModel = modelPickerController.selectedModel,
    )

  // Decides which screen is shown. Its currentScreen drives uiState, and model picker setup and
  // onboarding events move it between onboarding and the timeline.
  private val trajectoryScreenMachine =
      TrajectoryScreenMachine(
          coroutineScope = coroutineScope,
          modelProviders = modelProviders,
          contextSharingSettingProvider = contextSharingSettingProvider,
          conversationsState = conversationManager.conversationsState,
      )

  // Without a TierBadgePresenter the badge stays at a constant default TierBadgeUiState.
  private val tierBadgeStateFlow: Flow<TierBadgeUiState> =
    tierBadgePresenter?.state(coroutineScope, modelPickerController.selectedModel)
      ?: flowOf(TierBadgeUiState())

  // Property initializers and init blocks run in declaration order, so this block starts once the
  // model picker above exists. It forwards every change in Gemini service support to the picker
  // for as long as the scope lives.
  init {
    coroutineScope.launch(defaultDispatcher) {
      isGeminiServiceSupportedFlow.collect { isSupported ->
        modelPickerController.onGeminiServiceSupportChanged(isSupported)
      }
    }
  }

  // Watches the active conversation; its uiState feeds both the timeline mapping and the Timeline
  // screen directly.
  private val permissionsApprovalController =
    PermissionsApprovalController(project, coroutineScope, conversationOrchestrator.activeConversation)

  // Recomputes the top bar and timeline state whenever the conversation list, the active
  // conversation or the approval state changes. A list that is not yet Loaded counts as empty. The
  // eager stateIn starts from empty top bar and timeline states, so readers always have a value.
  private val conversationUiState: StateFlow<ConversationUiState> =
      combine(
              conversationManager.conversationsState,
              conversationOrchestrator.activeConversation,
              permissionsApprovalController.uiState,
        ) { conversationsState, activeConversation, permissionsApprovalUiState ->
          val conversationList =
              when (conversationsState) {
                is ConversationsState.Loaded -> conversationsState.conversations
                else -> emptyList()
              }

          createConversationUiState(
              conversationList = conversationList,
              selectedConversation = activeConversation?.conversation,
              selectedConversationState = activeConversation?.state,
              permissionsApprovalUiState = permissionsApprovalUiState,
          )
        }
        .flowOn(defaultDispatcher)
        .stateIn(
          coroutineScope,
          SharingStarted.Eagerly,
          ConversationUiState(
            topBarUiState = TopBarUiState(),
            timelineUiState = TimelineUiState(),
          ),
        )

  /**
   * Tracks context window usage for the active conversation and the selected model.
   */
  private val contextUsageUiState: StateFlow<ContextUsageUiState> =
    combine(
        conversationOrchestrator.activeConversation,
        modelPickerController.selectedModel,
      ) { activeConvState, selectedModel ->
        if (selectedModel?.agentType?.supportsContextUsage?.enabled != true) {
          // With no selected model, or an agent type that does not enable context usage, the state
          // stays at its defaults.
          return@combine ContextUsageUiState()
        }

        // No active conversation or no metadata also yields the default state.
        val metadata = activeConvState?.state?.metadata ?: return@combine ContextUsageUiState()
        // The limit comes only from a Gemini family set or an AI server set whose agent type is
        // GEMINI. The first match in the selected model's list wins, and with no match the default
        // state is returned.
        val modelSet =
          selectedModel.models.firstOrNull {
            it is ModelSet.Family.Gemini ||
              (it is ModelSet.AiServer && it.agentType == AgentType.GEMINI)
          } ?: return@combine ContextUsageUiState()

        // Remaining context is computed from the conversation's total prompt tokens against that
        // model set; the summarized count comes from the same metadata.
        ContextUsageUiState(
          contextRemaining =
            ContextUsageCalculator.getContextRemaining(
              usedTokens = metadata.getTotalPromptTokens(),
              modelSet = modelSet,
            ),
          conversationSummarizedCount = metadata.getConversationSummarizedCount(),
        )
      }
      .flowOn(defaultDispatcher)
      .stateIn(coroutineScope, SharingStarted.Eagerly, ContextUsageUiState())

  // flatMapLatest cancels the previous screen's combine when the screen changes, so only the
  // current screen's flows are collected. Initializing, ContextApproval and
  // ConversationStoreLocked map to single fixed states. This property must stay declared after
  // conversationUiState, contextUsageUiState and the controllers it reads, because Kotlin
  // initializes properties in textual order and the eager stateIn starts collecting at once.
  val uiState: StateFlow<TrajectoryUiState> =
      trajectoryScreenMachine.currentScreen
          .flatMapLatest { screen ->
            when (screen) {
              is ScreenState.Initializing -> flowOf(TrajectoryUiState.Initializing)
              is ScreenState.ContextApproval -> flowOf(TrajectoryUiState.ContextApproval)
              is ScreenState.ConversationStoreLocked ->
                  flowOf(TrajectoryUiState.ConversationStoreLocked)

              is ScreenState.Onboarding ->
                  combine(
                      providerSetupController.onboardingFlow(screen.preSelectedProviderId),
                      tierBadgeStateFlow,
                  ) { onboardingUiState, tierBadgeUiState ->
                    TrajectoryUiState.Onboarding(
                        onboardingUiState = onboardingUiState,
                        tierBadgeUiState = tierBadgeUiState,
                    )
                  }

              is ScreenState.Timeline ->
                  combine(
                      conversationUiState.map { it.timelineUiState },
                      queryBoxController.queryBoxUiState,
                      permissionsApprovalController.uiState,
                      tierBadgeStateFlow,
                      contextUsageUiState,
                      geminiApiStatusProvider.deprecationPolicyFlow,
                      conversationUiState.map { it.topBarUiState },
                      modelPickerController.uiState,
                      timelineBannerController.getBanners(),
                  ) { array ->
                    val timelineUiState = array[0] as TimelineUiState
                    // The vararg combine hands its values over as an untyped array in the order
                    // the flows are listed, so indices 0 to 8 must be kept in step with that list
                    // whenever an input is added or reordered.
                    val queryBoxUiState = array[1] as QueryBoxUiState
                    val permissionsUiState = array[2] as PermissionsApprovalUiState
                    val tierBadgeUiState = array[3] as TierBadgeUiState
                    val contextUsageUiState = array[4] as ContextUsageUiState
                    // The Timeline state's isEnabled follows isGeminiServiceSupported from the
                    // latest deprecation policy.
                    val deprecationPolicy = array[5] as DeprecationPolicy
                    @Suppress("UNCHECKED_CAST")
                    TrajectoryUiState.Timeline(
                        timelineState = timelineUiState,
                        topBarState = array[6] as TopBarUiState,
                        queryBoxState = queryBoxUiState,
                        modelPickerState = array[7] as ModelPickerUiState,
                        banners = array[8] as List<BannerUiState>,
                        permissionsApprovalUiState = permissionsUiState,
                        tierBadgeUiState = tierBadgeUiState,
                        contextUsageState = contextUsageUiState,
                        isEnabled = deprecationPolicy.isGeminiServiceSupported,
                    )
                  }
            }
          }
          .stateIn(
              scope = coroutineScope,
              started = SharingStarted.Eagerly,
              initialValue = TrajectoryUiState.Initializing,
          )

  // Each time the active conversation id changes, the draft saved for that id is restored into the
  // query box.
  init {
    coroutineScope.launch(defaultDispatcher) {
      conversationOrchestrator.activeConversationId.collect { conversationId ->
        draftService.restoreDraft(conversationId, queryBoxController)
      }
    }
  }

  // Maps one snapshot of the conversation list and active conversation into top bar and timeline
  // state. As a side effect it keeps tool presenters in step with the trajectory, or evicts them
  // all when there is none. It runs on defaultDispatcher from the conversationUiState combine.
  private suspend fun createConversationUiState(
    conversationList: List<ConversationMetadata>,
    selectedConversation: Conversation?,
    selectedConversationState: ConversationState?,
    permissionsApprovalUiState: PermissionsApprovalUiState = PermissionsApprovalUiState.NothingToApprove,
  ): ConversationUiState {
    val timelineUiState =
      timelineUiStateMapper.map(
        selectedConversation?.id,
        selectedConversationState,
        { path -> com.google.studiobot.agentsdk.utils.navigateToPath(project, path) },
        permissionsApprovalUiState,
      )
    val trajectory = selectedConversationState?.trajectory
    // Empty when there is no trajectory, so no tool call counts as visible.
    val visibleToolCallKeys = trajectory?.collectVisibleToolCallKeys() ?: emptySet()
    if (trajectory != null) {
      toolPresenterStore.reconcileVisiblePresenters(
        trajectory.id,
        trajectory.timelineSteps,
        visibleToolCallKeys,
        selectedConversationState.userRequests,
        permissionsApprovalUiState,
      )
    } else {
      toolPresenterStore.evictAllPresenters()
    }

    // ENABLED only when the agent editor tab flag is on, controllerId is "TOOL_WINDOW" and the
    // trajectory has at least one timeline step. It is DISABLED for an empty or absent
    // conversation under the same conditions, and HIDDEN otherwise.
    val openInNewTabState =
      if (studioBotFlags().isAgentEditorTabEnabled && controllerId == "TOOL_WINDOW") {
        val isEnabled = (selectedConversationState != null && selectedConversationState.trajectory.timelineSteps.isNotEmpty())
        if (isEnabled) OpenInNewTabButtonState.ENABLED else OpenInNewTabButtonState.DISABLED
      } else {
        OpenInNewTabButtonState.HIDDEN
      }

    val topBarUiState =
      TopBarUiStateMapper.map(
        conversationList = conversationList,
        selectedConversationId = selectedConversation?.id,
        openInNewTabButtonState = openInNewTabState,
        isOpenInNewTabEnabled = studioBotFlags().isAgentEditorTabEnabled,
      )

    return ConversationUiState(
      topBarUiState = topBarUiState,
      timelineUiState = timelineUiState,
    )
  }

  // True only while the Timeline screen is shown and its selected conversation id equals id; every
  // other screen gives false.
  fun isShowingConversation(id: String): Boolean {
    val uiState = uiState.value
    return uiState is TrajectoryUiState.Timeline && uiState.timelineState.selectedConversationId == id
  }

  // Entry point for requests from outside the panel. Selection and navigation run synchronously,
  // while code references and query text are applied on edtDispatcher.
  fun handleRequest(request: TrajectoryRequestEvent) {
    when (request) {
      is TrajectoryRequestEvent.CreateNewConversation -> createNewConversation()
      is TrajectoryRequestEvent.SelectConversation -> selectConversation(request.conversationId)
      is TrajectoryRequestEvent.MoveToPreviousConversation -> moveConversation(-1)
      is TrajectoryRequestEvent.MoveToNextConversation -> moveConversation(1)
      is TrajectoryRequestEvent.AddCodeReference ->
          coroutineScope.launch(edtDispatcher) {
            // The reference carries the request's file path and line span, and its text range
            // starts empty at 0.
            queryBoxController.addCodeReference(
                CodeEditorReference(
                    text = request.text,
                    range = TextRange(0, 0),
                    filePath = request.filePath,
                    startLine = request.startLine,
                    endLine = request.endLine,
                )
            )
          }

      is TrajectoryRequestEvent.CycleConversations -> cycleConversations()
      is TrajectoryRequestEvent.SetQuery ->
          coroutineScope.launch(edtDispatcher) { queryBoxController.setQuery(request.query) }
      is TrajectoryRequestEvent.SelectConversationAndSubmitQuery -> {
        // Selection is requested first, but the submission looks the conversation up by
        // request.conversationId itself. It therefore targets that conversation regardless of when
        // the orchestrator updates the active one.
        selectConversation(request.conversationId)
        coroutineScope
            .launch(defaultDispatcher) {
              val conversation =
                  conversationManager.getConversation(request.conversationId)
                      ?: run {
                        // For an unknown id the query is logged and nothing is submitted.
                        logger.error(
                            "submitQuery called with unknown conversation ${request.conversationId}. " +
                                "query=${request.query}"
                        )
                        return@launch
                      }

              val blobFactory = conversation.getBlobFactory()
              // Logged only when attachments would be lost. With a null factory, blobs becomes
              // empty and the query is still submitted.
              if (blobFactory == null && request.blobs.isNotEmpty()) {
                logger.error(
                    "BlobFactory is null, attachments will be dropped " +
                        "for conversation ${conversation.id}"
                )
              }
              val blobs =
                  blobFactory?.let { factory -> request.blobs.map { factory.fromInMemoryBlob(it) } }
                      ?: emptyList()

              submitQueryToConversation(
                  conversation = conversation,
                  query = request.query,
                  blobs = blobs,
                  payloads = request.payloads,
              )
            }
      }
    }
  }

  // Adapts an in-memory blob to the factory by passing its content and mime type to createBlob.
  private suspend fun BlobFactory.fromInMemoryBlob(blob: InMemoryBlob): Blob =
      createBlob(blob.content, blob.mimeType)

  // Selecting EmptyConversation makes the orchestrator show a new, empty conversation.
  private fun createNewConversation() {
    conversationOrchestrator.selectConversation(ConversationSelection.EmptyConversation)
  }

  private fun selectConversation(conversationId: String) {
    conversationOrchestrator.selectConversation(ConversationSelection.ExistingConversation(conversationId))
  }

  private fun openInNewTab(conversationId: String) {
    coroutineScope.launch(edtDispatcher) {
      ConversationEditorTabs.open(project, conversationId)
    }
  }

  // Jumps to the next running conversation after the current one in sortedByState order, wrapping
  // to the first running one. Example: with four conversations, selected index 1 and running
  // indices [0, 3], it picks 3; with selected index 3 and the same running set, it picks 0. When
  // nothing is running, or the only target is the current one, it toggles instead: index 0 goes to
  // 1 and any other index goes to 0. It does nothing unless the list is Loaded and non-empty, and
  // the toggle needs at least two.
  private fun cycleConversations() {
    val state = conversationManager.conversationsState.value as? ConversationsState.Loaded ?: return
    val conversations = state.conversations.sortedByState()
    if (conversations.isEmpty()) return

    val selectedId = conversationOrchestrator.activeConversationId.value
    // Becomes -1 when the active id is not in the list.
    val selectedIndex = conversations.indexOfFirst { it.id == selectedId }

    // Find conversations that are still running
    val interestingIndices = conversations.indices.filter { conversations[it].status.isRunning() }

    val nextIndex =
        if (interestingIndices.isNotEmpty()) {
          if (selectedIndex != -1) {
            interestingIndices.firstOrNull { it > selectedIndex } ?: interestingIndices.first()
          } else {
            interestingIndices.first()
          }
        } else {
          -1
        }

    if (nextIndex != selectedIndex && nextIndex != -1) {
      selectConversation(conversations[nextIndex].id)
    } else {
      // Simple toggle for two conversations or if already on the "next"
      if (conversations.size < 2) return
      val nextIndex = if (selectedIndex == 0) 1 else 0
      selectConversation(conversations[nextIndex].id)
    }
  }

  // Steps by delta through the same sortedByState order without wrapping. Example: with three
  // conversations and the first selected, delta -1 clamps to index 0 and nothing changes. It does
  // nothing if the list is not Loaded, is empty, or does not contain the active conversation.
  private fun moveConversation(delta: Int) {
    val state = conversationManager.conversationsState.value as? ConversationsState.Loaded ?: return
    val conversations = state.conversations.sortedByState()
    if (conversations.isEmpty()) return

    val selectedId = conversationOrchestrator.activeConversationId.value
    val selectedIndex = conversations.indexOfFirst { it.id == selectedId }
    if (selectedIndex == -1) return

    val nextIndex = (selectedIndex + delta).coerceIn(0, conversations.size - 1)
    if (nextIndex != selectedIndex) {
      selectConversation(conversations[nextIndex].id)
    }
  }

  // Deletes straight away in unit tests, on Linux, or once the dialog's do-not-ask box has been
  // ticked, which is stored under STUDIOBOT_V2_RECENT_CHATS_DO_NOT_ASK_KEY. Otherwise it asks on
  // the EDT and deletes only on yes.
  private fun deleteConversation(conversationId: String) {
    val skipConfirmation =
        ApplicationManager.getApplication().isUnitTestMode ||
            PropertiesComponent.getInstance()
                .getBoolean(STUDIOBOT_V2_RECENT_CHATS_DO_NOT_ASK_KEY, false) ||
            SystemInfo.isLinux

    coroutineScope.launch {
      if (skipConfirmation) {
        conversationOrchestrator.deleteConversation(conversationId)
        return@launch
      }

      withContext(Dispatchers.EDT) {
        // A no answer leaves withContext without deleting.
        if (!buildDeleteConversationConfirmationDialog().ask(project)) return@withContext

        conversationOrchestrator.deleteConversation(conversationId)
      }
    }
  }

  // Query text after trimming, together with references whose ranges index into that text.
  private data class TrimmedQuery(
      val text: String,
      val references: List<QueryBoxState.InlineReference>,
  )

  // Treats non-breaking spaces like ordinary whitespace.
  private fun trimSpaces(s: String): String = s.trim { it.isWhitespace() || it == '\u00A0' }

  // Rebuilds the text with each inline reference's own whitespace trimmed, then trims the whole
  // query and shifts ranges to match. References are taken in start order. A reference is skipped
  // if it starts before the previous one ended, runs past the text, is inverted, or no longer
  // matches its range, and its characters stay in as plain text. Example: "  ask  Foo  " with "
  // Foo " at [6,11) becomes "  ask Foo " with [6,9), then "ask Foo" with [4,7).
  private fun trimReferences(
      text: String,
      references: List<QueryBoxState.InlineReference>,
  ): TrimmedQuery {
    val sortedRefs = references.sortedBy { it.range.start }

    val tempTextBuilder = StringBuilder()
    val tempRefs = mutableListOf<QueryBoxState.InlineReference>()
    var currentInputIndex = 0

    for (ref in sortedRefs) {
      val refStart = ref.range.start
      val refEnd = ref.range.end

      // If this reference overlaps with or is before the current index, or is out of bounds, skip
      // it
      if (refStart < currentInputIndex || refEnd > text.length || refStart > refEnd) continue

      // Safety check: ensure the reference text matches the text in the range
      val textInRange = text.substring(refStart, refEnd)
      if (textInRange != ref.text) continue

      // Append text before the reference
      tempTextBuilder.append(text.substring(currentInputIndex, refStart))

      // Trim the reference name and append it to the clean text
      val trimmedRefText = trimSpaces(ref.text)
      // Start and end are positions in the rebuilt text, not the input.
      val newStart = tempTextBuilder.length
      tempTextBuilder.append(trimmedRefText)
      val newEnd = tempTextBuilder.length

      // Record the new position of the trimmed reference
      tempRefs.add(
          ref.copy(
              range = TextRange(start = newStart, end = newEnd),
              text = trimmedRefText,
          )
      )

      // The next plain segment starts after the original reference end, so whitespace trimmed off
      // the reference does not come back.
      currentInputIndex = refEnd
    }

    // Append remaining text after the last reference
    if (currentInputIndex < text.length) {
      tempTextBuilder.append(text.substring(currentInputIndex))
    }

    val intermediateText = tempTextBuilder.toString()

    // Trim the overall query string
    val finalTrimmedStart = intermediateText.trimStart { it.isWhitespace() || it == '\u00A0' }
    // offset is the number of leading characters removed; every range shifts left by it.
    val offset = intermediateText.length - finalTrimmedStart.length
    val finalTrimmedText = finalTrimmedStart.trimEnd { it.isWhitespace() || it == '\u00A0' }

    // Adjust reference ranges by the trimming offset and filter invalid ones
    val finalRefs =
        tempRefs.mapNotNull { ref ->
          val newStart = (ref.range.start - offset).coerceAtLeast(0)
          // Ranges that fall wholly into trimmed trailing whitespace, or shrink to empty, are
          // dropped; the rest are clamped to the final length.
          val newEnd = (ref.range.end - offset).coerceAtLeast(0)
          val clampedEnd = newEnd.coerceAtMost(finalTrimmedText.length)
          if (newStart >= finalTrimmedText.length || clampedEnd <= newStart) {
            null
          } else {
            ref.copy(range = TextRange(start = newStart, end = clampedEnd))
          }
        }

    return TrimmedQuery(finalTrimmedText, finalRefs)
  }

  // Sends the query box contents to the active conversation. Text, references and attachments are
  // copied with toList before the field is reset and the attachments cleared, so clearing does not
  // change what is sent. Blob conversion and the plan comment lookup run later in the launched
  // coroutine on defaultDispatcher.
  private fun submitQueryFromUi() {
    // Trim spaces from the query and its inline references all at once.
    val rawQuery = queryBoxController.queryBoxState.textFieldState.text.toString()
    val rawInlineReferences = queryBoxController.queryBoxState.inlineReferences.toList()
    val trimmed = trimReferences(rawQuery, rawInlineReferences)

    // Each reference payload uses its range in the trimmed text. detailedName serves as both the
    // markdown text and the fqn, and shortName serves as the name.
    val references = trimmed.references.map { inlineReference ->
        val referenceCategory = inlineReference.referencedItem.category.toSdkCategory()
        UserQueryStep.UserQueryPayload.Reference(
            markdownText = inlineReference.referencedItem.detailedName,
            markdownTextRangeStart = inlineReference.range.start,
            markdownTextRangeEnd = inlineReference.range.end,
            name = inlineReference.referencedItem.shortName,
            fqn = inlineReference.referencedItem.detailedName,
            referenceCategory = referenceCategory,
        )
      }
    val imageAttachments = queryBoxController.queryBoxState.imageAttachments.toList()
    queryBoxController.resetTextField()
    queryBoxController.queryBoxState.imageAttachments.clear()

    val conversation =
        conversationOrchestrator.activeConversation.value?.conversation
            ?: run {
              logger.error("submitQueryFromUi called with no selected conversation. query=${trimmed.text}")
              return
            }

    coroutineScope.launch(defaultDispatcher) {
      // Plan comments, when present, follow the reference payloads in the payload list.
      submitQueryToConversation(
            conversation = conversation,
            query = trimmed.text,
            blobs = imageAttachments.asBlobs(conversation),
            payloads = references + listOfNotNull(buildMarkdownArtifactCommentsPayload(conversation.id))
        )
    }
  }

  // Returns null when the trajectory has no plan file or no pending comments. Otherwise it builds
  // a MarkdownArtifactComments payload from the second component of the pending comments, named by
  // the plan file's path and name. Each comment's range start and end come from first and last of
  // its markdownTextRange.
  private suspend fun buildMarkdownArtifactCommentsPayload(
    trajectoryId: String,
  ): UserQueryStep.UserQueryPayload.MarkdownArtifactComments? {
    val manager = project.service<PlanningModeV2Manager>()
    val planFile = manager.getPlanFile(trajectoryId) ?: return null
    val pendingComments = manager.consumePendingComments(trajectoryId) ?: return null
    val comments = pendingComments.second
    return UserQueryStep.UserQueryPayload.MarkdownArtifactComments(
      artifactName = planFile.path,
      artifactDisplayName = planFile.name,
      comments = comments.comments.map { comment ->
        com.google.studiobot.agentsdk.trajectory.MarkdownArtifactComment(
          comment = comment.comment,
          markdownText = comment.markdownText,
          markdownTextRangeStart = comment.markdownTextRange.first,
          markdownTextRangeEnd = comment.markdownTextRange.last,
        )
      }
    )
  }

  // Opens and focuses the trajectory's plan file on edtDispatcher; it does nothing if there is no
  // file or the file is no longer valid.
  private fun openImplementationPlan(trajectoryId: String) {
    coroutineScope.launch(edtDispatcher) {
      val manager = project.service<PlanningModeV2Manager>()
      val planFile = manager.getPlanFile(trajectoryId) ?: return@launch
      if (!planFile.isValid) return@launch

      FileEditorManager.getInstance(project).openFile(planFile, true)
    }
  }

  // Used for queries given directly in events; the query box contents are left untouched.
  private suspend fun submitQueryOnCurrentConversation(
    query: String,
    blobs: List<Blob> = emptyList(),
    payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
  ) {
    val conversation = conversationOrchestrator.activeConversation.value?.conversation ?: run {
      logger.error("submitQuery called with unknown selected conversation. query=$query")
      return
    }

    submitQueryToConversation(conversation, query, blobs, payloads)
  }

  // Before every query it applies whatever model the picker holds at that moment, with a fresh
  // RunConfig and the default generation config, then submits. With no selected model the query is
  // logged and not sent.
  private suspend fun submitQueryToConversation(
      conversation: com.google.studiobot.agentsdk.conversations.Conversation,
      query: String,
      blobs: List<Blob> = emptyList(),
      payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
  ) {
    val modelApi = modelPickerController.selectedModel.value ?: run {
      logger.error("submitQueryToConversation called with no selected model. query=$query")
      return
    }

    val runConfig = com.google.studiobot.datamodel.agents.RunConfig()
    val generationConfig = com.google.studiobot.datamodel.models.GenerationConfig.defaultForAgent()

    conversation.configureWith(
        model = modelApi,
        runConfig = runConfig,
        generationConfig = generationConfig,
    )
    conversation.submitUserQuery(
        text = query,
        blobs = blobs,
        payloads = payloads,
    )
  }

  // In-memory images use their stored bytes, while file attachments are read at this point, off
  // the EDT when called from the launched submit. With no factory the result is empty, and it is
  // logged only if there were attachments.
  private suspend fun List<ImageAttachment>.asBlobs(
      conversation: com.google.studiobot.agentsdk.conversations.Conversation
  ): List<Blob> {
    val blobFactory = conversation.getBlobFactory()
    if (blobFactory == null) {
      if (this.isNotEmpty()) {
        logger.error(
            "BlobFactory is null, attachments will be dropped " +
                "for conversation ${conversation.id}"
        )
      }
      return emptyList()
    }

    return mapNotNull { attachment ->
      when (attachment) {
        is InMemoryImageAttachment ->
            blobFactory.createBlob(
                bytes = attachment.data,
                mimeType = attachment.mimeType,
            )

        is ImageFileAttachment ->
            blobFactory.createBlob(
                bytes = attachment.file.readBytes(),
                mimeType = attachment.mimeType,
            )
      }
    }
  }

  // No active conversation means there is nothing to stop; stop itself is launched in the scope.
  private fun stopQuery() {
    val conversation = conversationOrchestrator.activeConversation.value?.conversation ?: return
    coroutineScope.launch { conversation.stop() }
  }

  private fun copyCode(code: String) {
    CopyPasteManager.getInstance().setContents(StringSelection(code))
  }

  private fun openUrl(url: String) {
    com.google.studiobot.agentsdk.utils.navigateToPath(project, url)
  }

  /**
   * Opens the given image, stored as a [Blob], in an editor tab.
   */
  private fun openImagePreviewInEditor(blob: Blob) {
    // Empty data, or a mime type with no known extension, means nothing is opened.
    val data = blob.readBytes()
    if (data.isEmpty()) return

    val mimeType = blob.mimeType
    val fileExtension = SupportedImageTypes.extensionsForMimeTypeOrNull(mimeType)?.firstOrNull() ?: return

    coroutineScope.launch(edtDispatcher) {
      // The file exists only in memory and is named with the first extension listed for the blob's
      // mime type.
      val imageFile = BinaryLightVirtualFile("chat-image.$fileExtension", data)

      FileEditorManager.getInstance(project).openFile(imageFile, true)
    }
  }

  /**
   * Called to edit and re-submit a previous user query message in the timeline.
   */
  private fun editQuery(newQuery: String) {
    // Re-processes the last UserQueryStep of the trajectory with the new text, passing a null step
    // index when there is none. With no active conversation nothing happens.
    val activeConversation = conversationOrchestrator.activeConversation.value ?: return
    val lastStep = activeConversation.state.trajectory.steps.filterIsInstance<UserQueryStep>().lastOrNull()
    coroutineScope.launch { activeConversation.conversation.processLastUserQuery(newQuery, lastStep?.stepIndex) }
  }

  // Dispatch point for panel events. Each branch hands the event to the controller that owns it or
  // launches a coroutine, so no branch blocks the caller.
  fun handleEvent(event: TrajectoryEvent) {
    when (event) {
      is TrajectoryEvent.SubmitQuery -> {
        val query = event.query
        // An explicit query goes to the active conversation without touching the query box; a null
        // query sends the query box contents.
        if (query != null) {
          coroutineScope.launch(defaultDispatcher) { 
            submitQueryOnCurrentConversation(query) 
          }
        } else {
          submitQueryFromUi()
        }
      }

      is TrajectoryEvent.StopGeneration -> stopQuery()

      is TrajectoryEvent.CreateNewConversation -> createNewConversation()

      is TrajectoryEvent.SelectConversation -> selectConversation(event.conversationId)
      is TrajectoryEvent.OpenInNewTab -> openInNewTab(event.conversationId)
      is TrajectoryEvent.OpenInNewTabFromToolWindow -> {
        openInNewTab(event.conversationId)
        // Opening the tab and hiding the tool window are separate launches on edtDispatcher.
        coroutineScope.launch(edtDispatcher) { hideToolWindow() }
      }
      is TrajectoryEvent.OpenUrl -> openUrl(event.url)
      is TrajectoryEvent.DeleteConversation -> deleteConversation(event.conversationId)

      is TrajectoryEvent.Compress ->
        coroutineScope.launch(defaultDispatcher) {
          // Compression is requested by sending this command text as an ordinary query.
          submitQueryOnCurrentConversation("/compress --old")
        }

      is TrajectoryEvent.EditQuery -> editQuery(event.query)

      is TrajectoryEvent.TierBadge -> {
        when (val tierBadgeEvent = event.event) {
          is TierBadgeEvent.UpgradeClick -> {
            tierBadgePresenter?.onUpgradeClick(tierBadgeEvent.url)
          }
          is TierBadgeEvent.OpenUrl -> {
            openUrl(tierBadgeEvent.url)
          }
        }
      }

      is TrajectoryEvent.ModelPicker -> {
        when (val modelPickerEvent = event.event) {
          is ModelPickerEvent.TriggerSetup -> {
            val actionId = modelPickerEvent.actionId
            if (actionId == null) {
              // if actionId is null trigger onboarding.
              trajectoryScreenMachine.toOnboarding(providerId = modelPickerEvent.providerId)
            } else {
              providerSetupController.handleAction(
                  providerId = modelPickerEvent.providerId,
                  actionId = actionId,
              )
            }
          }
          else -> {
            // All other model picker events go to the model picker controller.
            modelPickerController.handleEvent(modelPickerEvent)
          }
        }
      }

      is TrajectoryEvent.PermissionsApproval -> {
        permissionsApprovalController.handleEvent(event.event)
      }

      is TrajectoryEvent.NavigateToReference -> {
        event.reference.navigate(project)
      }

      is TrajectoryEvent.CompletionPopup -> {
          queryBoxController.handleCompletionPopupEvent(event.event)
      }
      is TrajectoryEvent.QueryBox -> {
        queryBoxController.handleQueryBoxEvent(event.event)
      }

      is TrajectoryEvent.CopyCode -> copyCode(event.code)

      is TrajectoryEvent.Banner -> timelineBannerController.handleEvent(event.event)

      is TrajectoryEvent.OpenImagePreview -> openImagePreviewInEditor(event.blob)

      is TrajectoryEvent.OnboardingAction ->
        providerSetupController.handleAction(event.providerId, event.actionId)

      is TrajectoryEvent.ContextSharingApproved -> {
        // Without a provider, approval has no effect.
        contextSharingSettingProvider?.setShared()
      }

      is TrajectoryEvent.CancelOnboarding -> {
        // Cancelling onboarding returns the screen machine to the timeline.
        trajectoryScreenMachine.toTimeline()
      }

      is TrajectoryEvent.RetryConversationLoad -> {
        conversationManager.retryLoad()
      }
    }
  }

  // Only the tool presenters are released here; the flows stop with coroutineScope.
  override fun dispose() {
    toolPresenterStore.evictAllPresenters()
  }

  companion object {
    /**
     * Application-wide flag that the delete dialog's do-not-ask option sets and deleteConversation
     * reads.
     */
    private const val STUDIOBOT_V2_RECENT_CHATS_DO_NOT_ASK_KEY = "studiobot.v2.recent.chats.do.not.ask"

    /**
     * Yes/no delete confirmation. Ticking do-not-ask stores true under the key, so later deletions
     * skip the dialog. An unticked box never resets the key, because rememberChoice writes only
     * when isSelected is true.
     */
    fun buildDeleteConversationConfirmationDialog(): MessageDialogBuilder.YesNo =
        MessageDialogBuilder.yesNo(
                title = V2Bundle.message(
                    "sml.studiobot.v2.trajectory.recentMenu.deleteConversation.dialog.title"
                ),
                message = V2Bundle.message(
                    "sml.studiobot.v2.trajectory.recentMenu.deleteConversation.dialog.message"
                ),
            )
            .doNotAsk(
                object : DoNotAskOption.Adapter() {
                  override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
                    if (isSelected) {
                      PropertiesComponent.getInstance().setValue(STUDIOBOT_V2_RECENT_CHATS_DO_NOT_ASK_KEY, true)
                    }
                  }
                }
            )
  }
}

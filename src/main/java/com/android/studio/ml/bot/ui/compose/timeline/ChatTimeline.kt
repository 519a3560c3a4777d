/*
 * Builds the Gemini chat panel from a ComposeTimelineController. The stateful overload collects
 * the controller's flows and several global providers into Compose state, wraps controller methods
 * in remembered callbacks, and passes plain values to the test-visible overload. That overload
 * renders TimelineContent only when the timeline state is Content and shows a loading indicator
 * otherwise. The controller is also published through LocalComposeTimelineController, so nested
 * composables can reach it without passing it as a parameter.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.ChatBrandingProvider
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.compression.ContextCompressionV1
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.intellij.openapi.ide.CopyPasteManager
import org.jetbrains.annotations.VisibleForTesting

/** Return the ChatTimeline Composable containing all content displayed in the Gemini panel. */
@Composable
fun ChatTimeline(
  navDestination: NavDestination.Timeline,
  activeModelProvider: ModelProvider,
  controller: ComposeTimelineController,
  modifier: Modifier = Modifier,
) {
  // Each collectAsState below subscribes to a flow for as long as this composable is in the
  // composition. A new emission recomposes only the readers of that value.
  val timelineState by controller.timelineState.collectAsState()
  val modelIssue by controller.modelIssueState.collectAsState()
  // User info, the deprecation policy and the current chat model come from application-wide
  // singletons rather than from the controller, so they are shared by every panel that renders
  // this timeline.
  val userInfo by GeminiUserInfoProvider.current().userInfo.collectAsState()
  val deprecatedBannerState by controller.deprecationBannerState.collectAsState()
  val deprecationPolicy by
    GeminiApiStatusProvider.getInstance().deprecationPolicyFlow.collectAsState()
  val productBrandingProvider by controller.brandingProvider.collectAsState()
  val queryState by controller.cancellableQueryState.collectAsState()
  val activeSessionInfo by controller.activeSessionInfo.collectAsState()
  // This value has two uses. It is passed down directly, and it picks the token limit for the
  // context usage meter. When it is null, the limit falls back to activeModelProvider.model.
  val currentChatModel by ChatModelManager.getInstance().currentChatModel.collectAsState()
  // This line keeps the State object instead of delegating with `by`. The derivedStateOf block
  // below then reads `.value` inside its own snapshot scope, so the block can track changes to the
  // tool call while staying remembered once.
  val currentToolCall = controller.currentToolCall.collectAsState()
  // The result is true only when the current tool call has a handler, that handler is a
  // ToolHandlerWithApproval, and its approval status is AskForPermission. A null tool call, a
  // handler of another type, or any other status yields false. The remembered block has no keys,
  // which is sound because it reads the long-lived State object and not a captured value.
  val isToolCallPendingApproval = remember {
    derivedStateOf {
      val toolHandler = currentToolCall.value?.toolHandler
      return@derivedStateOf (toolHandler as? ToolHandlerWithApproval)
        ?.approvalProvider
        ?.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission
    }
  }

  // Everything rendered inside this block can read the controller from
  // LocalComposeTimelineController. Descendants that call back into it use the same instance that
  // supplies the state below.
  CompositionLocalProvider(LocalComposeTimelineController provides controller) {
    // The callbacks are wrapped in remember keyed on the controller, and on the model provider or
    // state where the lambda captures them. This keeps their identity stable across
    // recompositions, so children that take them as parameters are not recomposed needlessly. The
    // context usage passed here pairs the session's total token count with the token limit of the
    // chosen model.
    ChatTimeline(
      navDestination = navDestination,
      timelineState = timelineState,
      queryBoxController = controller.queryBoxController,
      contextDrawerState = controller.contextDrawerController.state,
      agentChangesDrawerState = controller.agentChangesDrawerState,
      projectProvider = remember(controller) { ProjectProvider.wrap(controller.project) },
      copyPasteManager = CopyPasteManager.getInstance(),
      studioBotFlags = controller.studioBotFlags,
      appSettings = controller.appSettings,
      modelIssue = modelIssue,
      deprecationBannerState = deprecatedBannerState,
      dismissDeprecated = controller::dismissDeprecated,
      onSubmitClick =
        timelineState.let { state ->
          if (state is TimelineState.Content) {
            // Submitting needs the current Content state, so the callback is null whenever the
            // timeline is not Content. Keying on state gives a new lambda whenever the Content
            // instance changes, which stops a stale state from being submitted.
            remember(controller, state, activeModelProvider) {
              {
                controller.submitUserQuery(
                  state,
                  activeModelProvider,
                )
              }
            }
          } else null
        },
      onAttachClick =
        timelineState.let { state ->
          if (state is TimelineState.Content) {
            // This follows the same rule as submit: attaching is only possible with Content. The
            // lambda is rebuilt when the Content state changes, so the file is attached to the
            // current state.
            remember(controller, state) {
              {  controller.attachFile(state) }
            }
          } else null
        },
      onAppearanceAnimationComplete = remember(controller) { controller::appearanceAnimationCompleted
      },
      deprecationPolicy = deprecationPolicy,
      modifier = modifier,
      userInfo = userInfo,
      productBrandingProvider = productBrandingProvider,
      queryState = queryState,
      isPlanExpanded = controller.isPlanExpanded.collectAsState().value,
      onPlanExpandedChange = remember(controller) { {  controller.setPlanExpanded(it) } },
      onCancelPlan = remember(controller) { { controller.cancelPlan() } },
      responseMode = controller.responseMode,
      isAutoScroll = controller.isAutoScrollEnabled.collectAsState().value,
      onToggleAutoScroll = remember(controller) {
          // The method reference is remembered so that the toggle callback keeps one identity for
          // a given controller.
          controller::setAutoScrollEnabled
      },
      sessionTopicState = controller.sessionTopicState.collectAsState().value,
      contextUsage = ContextUsageV1(
        activeSessionInfo.sessionInfo.totalTokenCount,
        ContextCompressionV1.getTokenLimit(currentChatModel ?: activeModelProvider.model)
      ),
      activeSessionInfo = activeSessionInfo,
      onShowActions = remember(controller) { controller::registerChunkActions },
      onDisposeActions = remember(controller) { controller::unregisterChunkActions },
      onUserMessageAction = remember(controller, activeModelProvider) {
        { action ->
          when (action) {
            is UserMessageAction.Delete -> controller.deleteConversation(action.conversationId)
            is UserMessageAction.Edit ->
              controller.editAndResendQuery(action.conversationId, action.newText, activeModelProvider)
            is UserMessageAction.Regenerate ->
              controller.editAndResendQuery(action.conversationId, null, activeModelProvider)
          }
        }
      },
      onRemoveFromQueue = remember(controller) {
          { controller.removeFromQueue(it) }
      },
      onSendFromQueue = remember(controller) {
          { controller.sendFromQueue(it) }
      },
      onCompressNow = remember(controller) { controller::compressNow },
      isToolCallPendingApproval = isToolCallPendingApproval.value,
      currentChatModel = currentChatModel,
    )
  }
}

/**
 * @param dismissDeprecated Invoked when the user dismisses the deprecated banner.
 * @param onSubmitClick Callback to invoke on enter or a click on the submit button.
 * @param onAppearanceAnimationComplete Invoked when the appearance timeline animation completes to
 *   notify the non-ui portion of the application.
 * @param userInfo represents the current logged in user. Since retrieving this information may
 *   happen asynchronously, null is exposed as a possible value.
 */
@VisibleForTesting
@Composable
fun ChatTimeline(
  navDestination: NavDestination.Timeline,
  timelineState: TimelineState,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  agentChangesDrawerState: AgentChangesDrawerState?,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  studioBotFlags: StudioBotFlags,
  modelIssue: ModelIssue,
  deprecationBannerState: DeprecationBannerState,
  dismissDeprecated: () -> Unit,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: (() -> Unit)?,
  onAppearanceAnimationComplete: () -> Unit,
  deprecationPolicy: DeprecationPolicy,
  modifier: Modifier = Modifier,
  userInfo: GeminiUserInfo?,
  productBrandingProvider: ChatBrandingProvider,
  appSettings: StudioBotAppSettings,
  queryState: CancellableQueryState,
  isPlanExpanded: Boolean,
  onPlanExpandedChange: (Boolean) -> Unit,
  onCancelPlan: () -> Unit,
  responseMode: ResponseMode,
  isAutoScroll: Boolean,
  onToggleAutoScroll: (Boolean) -> Unit,
  sessionTopicState: SessionTopicState,
  contextUsage: ContextUsageV1 = ContextUsageV1(),
  isToolCallPendingApproval: Boolean,
  activeSessionInfo: ActiveSessionInfo,
  onShowActions: (List<ChunkAction>) -> Unit = {},
  onDisposeActions: (List<ChunkAction>) -> Unit = {},
  onUserMessageAction: (UserMessageAction) -> Unit = {},
  onRemoveFromQueue: (QueuedMessage) -> Unit = {},
  onSendFromQueue: (QueuedMessage) -> Unit = {},
  onCompressNow: () -> Unit = {},
  currentChatModel: Model?,
) {
  // This test-visible overload holds no state of its own. Everything it renders is derived from
  // its parameters, so tests can drive it with fixed values.
  when (timelineState) {
    is TimelineState.Content -> {
      // The test tag is appended to the caller's modifier, so any modifiers the caller passed
      // still apply to the content root.
      TimelineContent(
        timeline = navDestination,
        content = timelineState,
        queryBoxController = queryBoxController,
        contextDrawerState = contextDrawerState,
        agentChangesDrawerState = agentChangesDrawerState,
        projectProvider = projectProvider,
        copyPasteManager = copyPasteManager,
        deprecationPolicy = deprecationPolicy,
        studioBotFlags = studioBotFlags,
        appSettings = appSettings,
        modelIssue = modelIssue,
        deprecationBannerState = deprecationBannerState,
        dismissDeprecated = dismissDeprecated,
        onSubmitClick = onSubmitClick,
        onAttachClick = onAttachClick,
        onAppearanceAnimationComplete = onAppearanceAnimationComplete,
        userInfo = userInfo,
        productBrandingProvider = productBrandingProvider,
        queryState = queryState,
        isPlanExpanded = isPlanExpanded,
        onPlanExpandedChange = onPlanExpandedChange,
        onCancelPlan = onCancelPlan,
        responseMode = responseMode,
        isAutoScroll = isAutoScroll,
        onToggleAutoScroll = onToggleAutoScroll,
        sessionTopicState = sessionTopicState,
        isToolCallPendingApproval = isToolCallPendingApproval,
        modifier = modifier.testTag("chat.timeline.content.root"),
        contextUsage = contextUsage,
        activeSessionInfo = activeSessionInfo,
        onShowActions = onShowActions,
        onDisposeActions = onDisposeActions,
        onUserMessageAction = onUserMessageAction,
        onRemoveFromQueue = onRemoveFromQueue,
        onSendFromQueue = onSendFromQueue,
        onCompressNow = onCompressNow,
        currentChatModel = currentChatModel,
      )
    }
    else -> {
      // Any timeline state other than Content shows this indicator, and the same caller modifier
      // is tagged separately so tests can tell loading apart from content.
      LoadingIndicator(modifier = modifier.testTag("chat.timeline.loading"))
    }
  }
}

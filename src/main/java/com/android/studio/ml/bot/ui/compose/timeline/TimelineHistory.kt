package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBrandingProvider
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.EmptyTimeline
import com.android.studio.ml.bot.ui.compose.timeline.messages.MessagesTimeline
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.intellij.openapi.ide.CopyPasteManager

/**
 * UI for the timeline history of a conversation.
 *
 * This component renders the main content area of the conversation, showing either an empty state
 * prompt or the list of messages and their responses.
 *
 * Transitions between states are animated with fades, slides and scaling.
 *
 * @param historyState The state of the timeline, either empty or containing messages.
 * @param visibilityState The visibility state of the panel.
 * @param projectProvider A provider for the current project.
 * @param copyPasteManager The IntelliJ Platform manager for handling clipboard operations.
 * @param studioBotFlags The feature flags.
 * @param deprecationPolicy A provider for deprecation information.
 * @param onSendSuggestedQuery A callback for when the user clicks a suggested prompt.
 * @param responseMode The response mode passed to the empty state.
 * @param productBrandingProvider A provider for product branding information.
 * @param appSettings A provider for application settings.
 * @param isAutoScroll Whether the timeline should automatically scroll to the bottom.
 * @param onToggleAutoScroll A callback for when the user toggles auto-scroll.
 */
@Composable
fun TimelineHistory(
  historyState: TimelineHistoryState,
  visibilityState: TransitionState<Boolean>,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  studioBotFlags: StudioBotFlags,
  deprecationPolicy: DeprecationPolicy,
  onSendSuggestedQuery: ((String) -> Unit)?,
  responseMode: ResponseMode,
  productBrandingProvider: ChatBrandingProvider,
  appSettings: StudioBotAppSettings,
  isAutoScroll: Boolean,
  onToggleAutoScroll: (Boolean) -> Unit,
  activeSessionInfo: ActiveSessionInfo,
  modifier: Modifier = Modifier,
  onShowActions: (List<ChunkAction>) -> Unit = {},
  onDisposeActions: (List<ChunkAction>) -> Unit = {},
  onUserMessageAction: (UserMessageAction) -> Unit = {},
  onRemoveFromQueue: (QueuedMessage) -> Unit = {},
  onSendFromQueue: (QueuedMessage) -> Unit = {},
) {
  // The slide lambdas take pixel offsets, so 20dp is converted once here, e.g. 40px at density 2.
  val slideAmount = with(LocalDensity.current) { 20.dp.roundToPx() }
  // Because contentKey is the state's class, the transition only runs when switching between Empty
  // and WithMessages. A new WithMessages with different messages recomposes in place without
  // animating. In both branches the enter delay (150 or 200 ms) is longer than the exit (100 or
  // 150 ms), so the old content has fully faded before the new one appears.
  AnimatedContent(
    targetState = historyState,
    modifier = modifier,
    transitionSpec = {
      if (initialState is TimelineHistoryState.Empty) {
        // Slowly fade into the content and ease into it
        (fadeIn(
          animationSpec = tween(durationMillis = 100, delayMillis = 150),
        ) +
            slideInVertically(animationSpec = tween(durationMillis = 100, delayMillis = 150)) {
              // The lambda receives the content's full height, so the slide is 20dp or that
              // height, whichever is smaller. Content 30px tall slides 30px, not 40px.
              slideAmount.coerceAtMost(it)
            }) togetherWith
          // Quickly fade out
          fadeOut(animationSpec = tween(durationMillis = 100)) +
          slideOutVertically(animationSpec = tween(durationMillis = 100)) {
            -slideAmount.coerceAtMost(it)
          }
      } else {
        // Slowly fade into the content and ease into it
        (fadeIn(
          animationSpec = tween(durationMillis = 150, delayMillis = 200),
        ) + scaleIn(animationSpec = tween(durationMillis = 150, delayMillis = 200), 0.98f)) togetherWith
          // Quickly fade out
          fadeOut(animationSpec = tween(durationMillis = 150))
      }
    },
    contentKey = { it::class },
  ) {
    when (it) {
      is TimelineHistoryState.WithMessages -> {
        // This is remembered inside the WithMessages content, so the id stays fixed across
        // recompositions and is drawn anew only when this content enters again, e.g. after the
        // Empty state.
        val id = remember { IdGenerator.generateId() }
        MessagesTimeline(
          messages = it.messages,
          lazyScrollState = it.lazyScrollState,
          projectProvider = projectProvider,
          copyPasteManager = copyPasteManager,
          studioBotFlags = studioBotFlags,
          visibilityState = visibilityState,
          isAutoScroll = isAutoScroll,
          onToggleAutoScroll = onToggleAutoScroll,
          productBrandingProvider = productBrandingProvider,
          activeSessionInfo = activeSessionInfo,
          modifier =
            Modifier.testTag("chat.timeline.content.history.root").semantics {
              // This exposes the id through semantics, so a matcher can tell whether the message
              // timeline was recreated.
              instanceId = id
            },
          onShowActions = onShowActions,
          onDisposeActions = onDisposeActions,
          onUserMessageAction = onUserMessageAction,
          queuedPrompts = it.queuedMessages,
          onRemoveFromQueue = onRemoveFromQueue,
          onSendFromQueue = onSendFromQueue,
        )
      }

      is TimelineHistoryState.Empty -> {
        // Auth states without profile info yield a null user name, which EmptyTimeline receives as
        // is.
        val info = it.authState as? Authenticator.AuthState.HasProfileInfo
        val userInfo = info?.profileInfo
        EmptyTimeline(
          userName = userInfo?.friendlyName,
          secondLineGreeting = it.secondLineGreeting,
          suggestedPrompts = it.sampleQueries,
          deprecationNoticeEnabled =
            deprecationPolicy.status != DeprecationPolicy.DeprecationStatus.UNSUPPORTED,
          welcomeInformation = it.welcomeInformation,
          tipsInformation = it.tipsCardInformation,
          announcementInformation = it.announcementCardInformation,
          visibilityState = visibilityState,
          onSendSuggestedPrompt = onSendSuggestedQuery,
          responseMode = responseMode,
          projectProvider = projectProvider,
          emptyStateMessage = it.emptyStateMessage,
          releaseChannel = productBrandingProvider.releaseChannel,
          studioBotFlags = studioBotFlags,
          appSettings = appSettings,
          modifier = Modifier.testTag("chat.timeline.content.emptyState.root"),
        )
      }
    }
  }
}

/** Hands out sequential ids for timeline instances. */
object IdGenerator {
  /**
   * The counter starts at 0 and is shared by every caller in the process.
   */
  var value = 0

  fun generateId(): Int {
    // Post-increment returns the current value and then advances it: the first call returns 0, the
    // second returns 1.
    return value++
  }
}

/**
 * The key is public so semantics matchers can read the id, while the setter below stays private to
 * this file.
 */
val InstanceIdKey = SemanticsPropertyKey<Int>("InstanceId")

private var SemanticsPropertyReceiver.instanceId by InstanceIdKey

/*
 * Renders the trajectory panel by branching on the TrajectoryUiState subtype; the timeline branch
 * stacks a top bar, weighted content, banners, an optional changes drawer, the query box and a
 * footer row. User actions are wrapped into TrajectoryEvent values and sent up through the single
 * onEvent callback, so only local UI state lives here. Per-conversation resources are keyed on the
 * selected conversation id, so switching conversations resets them: a Disposable shared through
 * LocalHistoryDisposable, the drawer's open flag and query box focus.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.components.BotCircularProgressIndicator
import com.google.studiobot.ui.querybox.QueryBox
import com.google.studiobot.ui.querybox.QueryBoxEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

/** Disposable tied to the history of the currently selected conversation. */
val LocalHistoryDisposable: ProvidableCompositionLocal<Disposable> = staticCompositionLocalOf {
  // Any read of LocalHistoryDisposable outside a provider throws at composition time; in this code
  // only Timeline provides a value.
  error("No history disposable provided")
}

/** The root composable of the trajectory panel. */
@Composable
fun TrajectoryUi(
  state: TrajectoryUiState,
  toolPresenterStore: ToolPresenterStore,
  onEvent: (TrajectoryEvent) -> Unit,
  changesDrawer: @Composable (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  when (state) {
    is TrajectoryUiState.Initializing -> {
      Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        BotCircularProgressIndicator()
      }
    }

    is TrajectoryUiState.Timeline ->
      Timeline(state, toolPresenterStore, onEvent, changesDrawer, modifier)

    is TrajectoryUiState.Onboarding ->
      OnboardingScreen(state.onboardingUiState, onEvent, modifier)

    is TrajectoryUiState.ContextApproval ->
      ContextApprovalScreen(state, onEvent, modifier)

    is TrajectoryUiState.ConversationStoreLocked ->
      LockedScreen(onEvent, modifier)
  }
}

/**
 * Lays out the timeline view and owns the per-conversation lifetimes that its children read.
 */
@Composable
private fun Timeline(
  state: TrajectoryUiState.Timeline,
  toolPresenterStore: ToolPresenterStore,
  onEvent: (TrajectoryEvent) -> Unit,
  changesDrawer: @Composable (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  val conversationId = state.timelineState.selectedConversationId
  // A fresh Disposable is created whenever conversationId changes, including to or from null, so
  // resources registered against it belong to one conversation only.
  val historyDisposable = remember(conversationId) {
    Disposer.newDisposable("TrajectoryTimelineHistory")
  }
  // Keyed on the same object, this effect disposes the previous Disposable when the id changes or
  // when Timeline leaves composition, releasing whatever was tied to the old history.
  DisposableEffect(historyDisposable) {
    onDispose { Disposer.dispose(historyDisposable) }
  }

  // Not keyed, so one requester survives conversation switches and stays attached to the same
  // QueryBox.
  val queryBoxFocusRequester = remember { FocusRequester() }
  // Keyed on the id, so the drawer always starts closed after switching conversations.
  var isChangesDrawerOpen by remember(conversationId) { mutableStateOf(false) }
  // Runs after the first composition and again on each id change, when the requester is already
  // attached to QueryBox, so focus moves to the query box each time a conversation is selected.
  LaunchedEffect(conversationId) {
    queryBoxFocusRequester.requestFocus()
  }

  CompositionLocalProvider(LocalHistoryDisposable provides historyDisposable) {
    Column(
      modifier.fillMaxSize().testTag("trajectory.timeline"),
    ) {
      TopBar(state.topBarState, onEvent)
      // weight(1f) gives the content whatever height remains after the other children are
      // measured; inline queries carry their text into SubmitQuery, unlike the query box's
      // argument-less SubmitQuery.
      Content(
        state,
        toolPresenterStore,
        onQueryInLine = { onEvent(TrajectoryEvent.SubmitQuery(it)) },
        onEvent = onEvent,
        modifier = Modifier.weight(1f),
      )
      // Banners stack in list order between the content and the query box, with the same width cap
      // and padding as the query box.
      state.banners.forEach { banner ->
        Banner(
          banner,
          onEvent,
          modifier = Modifier
            .widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
            .align(Alignment.CenterHorizontally)
            .padding(StudioBotComposeUi.Timeline.QueryBox.padding)
        )
      }
      // The drawer is composable, so the query box's click only toggles it.
      if (isChangesDrawerOpen) conversationId?.let { changesDrawer(it) }
      // The query box gets a stop handler only while the conversation is running; otherwise it
      // receives null.
      QueryBox(
        state.queryBoxState,
        queryBoxFocusRequester = queryBoxFocusRequester,
        onSubmitQuery = { onEvent(TrajectoryEvent.SubmitQuery()) },
        onStopGeneration = if (state.timelineState.isConversationRunning) {
          { onEvent(TrajectoryEvent.StopGeneration) }
        } else {
          null
        },
        onAttachClicked = { onEvent(TrajectoryEvent.QueryBox(QueryBoxEvent.Attach)) },
        modelPickerState = state.modelPickerState,
        onModelPickerEvent = { onEvent(TrajectoryEvent.ModelPicker(it)) },
        onEvent = { onEvent(TrajectoryEvent.QueryBox(it)) },
        onCompletionPopupEvent = { onEvent(TrajectoryEvent.CompletionPopup(it)) },
        onOpenChangesDrawer = { isChangesDrawerOpen = !isChangesDrawerOpen },
        modifier = Modifier
          .widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
          .align(Alignment.CenterHorizontally)
          .padding(StudioBotComposeUi.Timeline.QueryBox.padding),
        enabled = state.isEnabled,
      )
      // Row with the tier badge on the left and the context usage display on the right.
      Row(
        modifier = Modifier
          .widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
          .align(Alignment.CenterHorizontally)
          .heightIn(min = 18.dp)
          .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The weighted box takes the leftover width, which keeps the context usage display at its
        // natural width on the right edge.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
          TierBadgeTooltip(state.tierBadgeUiState, onEvent)
        }
        ContextUsageDisplayContainer(
          state.contextUsageState,
          onCompress = { onEvent(TrajectoryEvent.Compress) },
        )
      }
      Spacer(Modifier.height(8.dp))
    }
  }
}

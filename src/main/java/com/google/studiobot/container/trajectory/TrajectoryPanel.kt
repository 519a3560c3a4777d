/*
 * Builds the Swing panel for a trajectory UI. Requests from the project's event bus that carry the
 * controller's id flow into the controller on the EDT, until the controller is disposed. The
 * Compose content first waits for the user's session to complete, showing login and onboarding
 * until then. After that it shows the controller's UI state inside a roadmap pane. Each
 * conversation gets a drawer listing the files changed in it.
 */
package com.google.studiobot.container.trajectory

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.RoadmapPane
import com.android.studio.ml.enterprise.login.StudioModelsLoginUiV2
import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.controller.TrajectoryRequestEventBus
import com.google.studiobot.controller.TrajectoryUiController
import com.google.studiobot.controller.querybox.ChangesDrawerService
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.trajectory.TrajectoryUi
import com.intellij.openapi.application.EDT
import com.intellij.openapi.util.Disposer
import java.io.File
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jetbrains.jewel.bridge.JewelComposePanel
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text

/**
 * The Swing panel of a trajectory UI: it shows [controller]'s state with [TrajectoryUi], code
 * highlighted by [codeHighlighter], and hands the requests of the project's
 * [TrajectoryRequestEventBus] addressed to the controller's id to it until the controller is
 * disposed.
 */
fun createTrajectoryPanel(
  controller: TrajectoryUiController,
  changesDrawerService: ChangesDrawerService,
  codeHighlighter: CodeHighlighter,
): JComponent {
  // The bus is looked up through the project of the changes drawer service, the same project the
  // panel serves.
  val bus = TrajectoryRequestEventBus.getInstance(changesDrawerService.project)
  // Dispatchers.EDT makes handleRequest run on the UI thread.
  val requestScope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
  // Started undispatched, so the panel listens before whoever made it emits a request.
  requestScope.launch(start = CoroutineStart.UNDISPATCHED) {
    // The collection never ends by itself; only cancelling requestScope stops it.
    bus.requestsFor(controller.controllerId).collect { controller.handleRequest(it) }
  }
  // Ties the request listener to the controller's lifetime, so no request reaches a disposed
  // controller.
  Disposer.register(controller) { requestScope.cancel() }
  return JewelComposePanel {
    CompositionLocalProvider(LocalCodeHighlighter provides codeHighlighter) {
      // Until the account is signed in and onboarded, the panel shows the V2 onboarding pages.
      val session by StudioModelsOnboardingController.getInstance().sessionState.collectAsState()
      // The return below leaves only the provider lambda, so the trajectory UI is not composed
      // until the session is Complete.
      if (session !is GeminiUserSessionState.Complete) {
        StudioModelsLoginUiV2(
          changesDrawerService.project,
          StudioBotFlags.getInstance(),
          ApplicationNameProvider.getInstance(),
        )
        return@CompositionLocalProvider
      }
      val state by controller.uiState.collectAsState()
      // This is null when the state is not a Timeline or when no conversation is selected.
      val sessionId = (state as? TrajectoryUiState.Timeline)?.timelineState?.selectedConversationId
      RoadmapPane(changesDrawerService.project, sessionId) {
        TrajectoryUi(
          state,
          controller.toolPresenterStore,
          onEvent = controller::handleEvent,
          changesDrawer = { conversationId -> ChangesDrawer(changesDrawerService, conversationId) },
        )
      }
    }
  }
}

// The files the agent changed in the conversation; a click opens one.
@Composable
private fun ChangesDrawer(service: ChangesDrawerService, conversationId: String) {
  // Keyed on conversationId, the flow is created again only when the conversation changes, not on
  // every recomposition.
  val flow = remember(conversationId) { service.changedFiles(conversationId) }
  // The initial empty list makes the drawer show the "none" text until the flow first emits.
  val files by flow.collectAsState(emptyList())
  Column(Modifier.padding(horizontal = 12.dp).testTag("trajectory.changesDrawer")) {
    if (files.isEmpty()) {
      Text(
        V2Bundle.message("sml.studiobot.v2.trajectory.changes.none"),
        color = JewelTheme.globalColors.text.info,
      )
    }
    // The link shows only the file name, but the click passes the full path. A path with no file
    // behind it opens nothing.
    files.forEach { path ->
      Link(File(path).name, onClick = { navigateToPath(service.project, path) })
    }
  }
}

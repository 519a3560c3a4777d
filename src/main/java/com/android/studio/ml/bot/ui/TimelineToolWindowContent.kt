/*
 * Fills the tool window with one Compose tab that shows the login page, a spinner or the chat
 * timeline, depending on the onboarding state and the current chat model. The coroutine scope and
 * the timeline controller are made once per call and tied to the project. Both states are
 * collected as Compose state, so any change to either one recomposes the choice.
 */
package com.android.studio.ml.bot.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.compose.timeline.ChatTimeline
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineControllerImpl
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.onboarding.common.login.StudioModelsOnboardingControllerV1
import com.android.tools.adtui.compose.StudioTheme
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.ContentFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.jetbrains.jewel.bridge.JewelComposePanel
import org.jetbrains.jewel.bridge.code.highlighting.CodeHighlighterFactory
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter

/**
 * Fills [toolWindow] with the chat of the first UI: the onboarding pages until the user is
 * onboarded, then the [ChatTimeline] of [project] on the chat model.
 */
fun createTimelineToolWindowContent(project: Project, toolWindow: ToolWindow) {
  // SupervisorJob keeps one failing coroutine from cancelling the others in this scope.
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val controller = ComposeTimelineControllerImpl(project, scope)
  // The project owns the controller, and disposing the controller cancels the scope, so no
  // coroutine outlives the project.
  Disposer.register(project, controller)
  Disposer.register(controller) { scope.cancel() }
  // Made once, outside the composition, so every recomposition reuses the same highlighter.
  val codeHighlighter = CodeHighlighterFactory.getInstance(project).createHighlighter()
  val panel = JewelComposePanel {
    StudioTheme {
      CompositionLocalProvider(LocalCodeHighlighter provides codeHighlighter) {
        val onboarding by
          StudioModelsOnboardingControllerV1.getInstance().onboardingState.collectAsState()
        val model by ChatModelManager.getInstance().currentChatModel.collectAsState()
        val chatModel = model
        // Onboarding is checked first, so the login page shows until it is Complete, even if a
        // model is already available.
        when {
          onboarding !is ModelOnboarder.State.Complete ->
            GeminiUserInfoProvider.current().LoginPage(project, Modifier)
          chatModel == null -> LoadingIndicator()
          else -> {
            // Keyed on the model so ChatTimeline keeps the same provider across recompositions and
            // gets a new one only when the model changes.
            val modelProvider =
              remember(chatModel) {
                object : ModelProvider {
                  override val model: Model = chatModel
                }
              }
            ChatTimeline(NavDestination.Timeline, modelProvider, controller)
          }
        }
      }
    }
  }
  toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(panel, "", false))
}

/*
 * Decides whether a model error banner appears on the timeline, renders it, and supplies analytics
 * for it. All three paths read the error from the timeline controller found in the composition, so
 * each one bails out when no controller is provided. Showing also depends on the current chat
 * model being the default one. Dismissing the banner asks the controller to clear its error.
 * Analytics are produced only for errors that map to a banner type.
 */
package com.android.studio.ml.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.getId
import com.android.studio.ml.bot.ui.compose.timeline.BannerAnalytics
import com.android.studio.ml.bot.ui.compose.timeline.BannerAnalyticsStrategy
import com.android.studio.ml.bot.ui.compose.timeline.BaseBannerAnalytics
import com.android.studio.ml.bot.ui.compose.timeline.LocalComposeTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.TimelineBannerProviderV1
import com.google.studiobot.agentsdk.models.ModelId
import com.intellij.openapi.project.Project

/**
 * Provides a banner that shows status error notifications.
 */
class StatusErrorBannerProviderV1 : TimelineBannerProviderV1 {

  @Composable
  override fun shouldShow(project: Project): Boolean {
    val controller = LocalComposeTimelineController.current ?: return false
    val error by controller.modelError.collectAsState()
    val model by ChatModelManager.getInstance().currentChatModel.collectAsState()
    // Without a current model or its config there is no id to check, so the banner stays hidden.
    val modelId = model?.config()?.getId() ?: return false

    // A pending error is shown only while the default model is selected; with any other model id
    // it stays hidden.
    return error != null && ModelId.isDefault(modelId)
  }

  @Composable
  override fun Render(project: Project) {
    val controller = LocalComposeTimelineController.current ?: return
    val error by controller.modelError.collectAsState()
    val userInfo = GeminiUserInfoProvider.current().userInfo.collectAsState().value
    error?.let {
      ModelErrorBanner(
        error = it,
        onDismiss = { controller.setModelError(null) },
        userInfo = userInfo,
      )
    }
  }

  override fun getAnalyticsStrategy(): BannerAnalyticsStrategy {
    val state =
      object : BannerAnalyticsStrategy {
        @Composable
        override fun getAnalytics(): BannerAnalytics? {
          val controller = LocalComposeTimelineController.current ?: return null
          val error by controller.modelError.collectAsState()
          // Errors without a banner type, such as anything but a server-side rate limit, produce
          // no analytics even though the banner may still render.
          val bannerType = error.toBannerType() ?: return null
          val model by ChatModelManager.getInstance().currentChatModel.collectAsState()
          val sessionInfo = controller.activeSessionInfo.collectAsState().value
          return BaseBannerAnalytics(bannerType, sessionInfo, model).getAnalytics()
        }
      }
    return state
  }
}

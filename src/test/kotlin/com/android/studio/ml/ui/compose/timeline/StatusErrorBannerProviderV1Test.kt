/*
 * Checks that the status error banner provider's shouldShow is true while the timeline controller
 * holds a model error, and false once the error is cleared. The provider is read inside a small
 * offscreen Compose scene, with LocalComposeTimelineController bound to a controller built for a
 * freshly opened project. Each render records the provider's answer in shown.
 */
package com.android.studio.ml.ui.compose.timeline

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import com.android.studio.ml.ModelError
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineControllerImpl
import com.android.studio.ml.bot.ui.compose.timeline.LocalComposeTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.TimelineBannerProviderV1
import com.android.studio.ml.useTestIde
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The registered status error banner of the first chat UI, on the local default model. */
class StatusErrorBannerProviderV1Test {
  @Test
  fun `a model error shows the status error banner until it is cleared`() {
    useTestIde()
    val project = ProjectManager.getInstance().open(Files.createTempDirectory("status-error"))
    val provider =
      TimelineBannerProviderV1.providers.filterIsInstance<StatusErrorBannerProviderV1>().single()
    val timeline = ComposeTimelineControllerImpl(project, CoroutineScope(Dispatchers.Default))
    timeline.setModelError(ModelError.Other("The model server is not reachable"))
    var shown = false
    val scene =
      ImageComposeScene(200, 100) {
        CompositionLocalProvider(LocalComposeTimelineController provides timeline) {
          shown = provider.shouldShow(project)
        }
      }
    scene.render()
    assertEquals(true, shown)
    timeline.setModelError(null)
    // The scene is rendered three times after clearing; shown keeps whatever the last composition
    // computed.
    repeat(3) { scene.render() }
    assertEquals(false, shown)
    scene.close()
  }
}

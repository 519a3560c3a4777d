/*
 * Places a session's roadmap either as a 320 dp sidebar to the left of the given content or as a
 * bar above it. The choice is held in local state, which starts expanded. The project and session
 * id are provided as composition locals around both placements, so whichever RoadmapComponentImpl
 * is shown reads the same values.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.LocalSessionId
import com.android.studio.ml.bot.ui.compose.components.LocalProject
import com.intellij.openapi.project.Project

private val SIDEBAR_WIDTH = 320.dp

/**
 * Shows [content] with the roadmap of the session [sessionId] of [project]: the sidebar on the
 * left while expanded, the status bar above it while collapsed. Without a roadmap only [content]
 * shows.
 */
@Composable
fun RoadmapPane(project: Project, sessionId: String?, content: @Composable () -> Unit) {
  // The remember call has no key, so a change of sessionId keeps the current expanded or collapsed
  // choice; the state resets only when the pane leaves composition.
  var isExpanded by remember { mutableStateOf(true) }
  CompositionLocalProvider(LocalProject provides project, LocalSessionId provides sessionId) {
    Column(Modifier.fillMaxSize()) {
      // While collapsed, the bar sits in the column above the row and takes only its own height.
      if (!isExpanded) RoadmapComponentImpl(isExpanded = false, onExpand = { isExpanded = true })
      // The weight gives the row all the height left below the collapsed bar, or the full height
      // while expanded.
      Row(Modifier.weight(1f)) {
        if (isExpanded) {
          RoadmapComponentImpl(
            isExpanded = true,
            modifier = Modifier.width(SIDEBAR_WIDTH).fillMaxHeight(),
            onCollapse = { isExpanded = false },
          )
        }
        // The content takes the width left beside the fixed-width sidebar, or the whole width
        // while collapsed.
        Box(Modifier.weight(1f)) { content() }
      }
    }
  }
}

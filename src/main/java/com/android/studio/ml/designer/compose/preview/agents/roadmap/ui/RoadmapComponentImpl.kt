/*
 * Shows the task roadmap for the current session, as a sidebar when expanded or as a status bar
 * when collapsed. Nothing is drawn if the roadmap flag is off, if the session id or project is
 * missing, or if the view model's state is not Active. One view model is kept per session id and
 * disposed when it is replaced or leaves composition.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LocalSessionId
import com.android.studio.ml.bot.ui.compose.components.LocalProject
import com.android.studio.ml.designer.compose.preview.agents.roadmap.RoadmapService
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapViewModel
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapViewState
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.hasNoSteps

@Composable
public fun RoadmapComponentImpl(
    isExpanded: Boolean,
    modifier: Modifier = Modifier,
    onCollapse: (() -> Unit)? = null,
    onExpand: (() -> Unit)? = null,
) {
    // Checked first, so no service or view model is created while the flag is off.
    if (!StudioBotFlags.getInstance().isTaskRoadmapEnabled()) return

    val sessionId = LocalSessionId.current ?: return
    val project = LocalProject.current ?: return
    val coroutineScope = rememberCoroutineScope()
    val roadmapService = RoadmapService.getInstance(project)

    // Local viewModel scoped to this session
    val localVm = remember(sessionId) { RoadmapViewModel(roadmapService, sessionId, coroutineScope) }

    // Clean up the local viewmodel when it changes or the composable leaves composition
    DisposableEffect(localVm) {
        onDispose { localVm.dispose() }
    }

    val viewState by localVm.uiState.collectAsState()
    // This return comes after the DisposableEffect is registered, so disposal still runs while
    // nothing is shown.
    val activeState = (viewState as? RoadmapViewState.Active)?.uiState ?: return

    if (isExpanded) {
        RoadmapSidebar(localVm, project, { onCollapse?.invoke() }, modifier)
    } else {
        // Only the collapsed bar is hidden for a roadmap with no steps.
        if (activeState.hasNoSteps) return
        RoadmapStatusBar(uiState = activeState, onToggle = { onExpand?.invoke() }, modifier = modifier)
    }
}

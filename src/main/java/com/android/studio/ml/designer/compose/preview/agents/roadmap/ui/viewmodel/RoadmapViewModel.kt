package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel

import com.android.studio.ml.designer.compose.preview.agents.roadmap.RoadmapService
import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.RoadmapSession
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.isActive

/**
 * ViewModel for a specific roadmap UI instance.
 *
 * This class manages its own CoroutineScope, derived from the parent scope.
 *
 * @property service The service used to fetch roadmap data.
 * @property parentScope The parent scope from which this ViewModel's lifetime is derived.
 * @property sessionId The unique session ID this UI instance is listening to.
 * @property timeProvider A function to get the current time.
 */
internal class RoadmapViewModel(
    service: RoadmapService,
    sessionId: String,
    parentScope: CoroutineScope,
    private val timeProvider: () -> Long = { System.currentTimeMillis() },
) {
    // Keeps the parent's context elements but replaces its Job with a new SupervisorJob that is a
    // child of the parent's Job, so dispose() cancels only this view model's work and cancelling
    // the parent cancels it too.
    private val viewModelScope =
        CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))

    // Eagerly starts collecting at construction, before any subscriber. Until a session arrives,
    // and for every non-Active session, the state is NotAvailable.
    val uiState: StateFlow<RoadmapViewState> =
        service
            .observeRoadmap(sessionId)
            .map { session ->
                when (session) {
                    is RoadmapSession.Active -> RoadmapViewState.Active(session.roadmap.toUiState())
                    else -> RoadmapViewState.NotAvailable
                }
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, RoadmapViewState.NotAvailable)

    // flatMapLatest cancels the previous clock on every state change, so only one ticker runs.
    // takeWhile ends collection at the first tick after dispose().
    val currentTime: Flow<Long> =
        uiState
            .flatMapLatest { manageClock(it.isRunning()) }
            .takeWhile { viewModelScope.isActive }

    /**
     * Provides a flow that emits the current workflow time. If the workflow is not running, it
     * emits only once. If running, it ticks every second.
     */
    private fun manageClock(isRunning: Boolean): Flow<Long> = flow {
        // Emit immediately so collectors don't wait a second for the first time.
        emit(timeProvider())
        if (!isRunning) return@flow

        while (true) {
            // delay is cancellable, so this loop stops when flatMapLatest switches clocks.
            delay(1.toDuration(DurationUnit.SECONDS))
            emit(timeProvider())
        }
    }

    /** Call this method when the UI instance is unmounted to clean up resources. */
    fun dispose() {
        viewModelScope.cancel()
    }
}

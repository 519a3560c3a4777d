/*
 * Keeps every session's roadmap in one StateFlow map keyed by session id. Writers replace the map
 * through update, and observeRoadmap emits a session's entry only when it changes, emitting null
 * once the session is cleared.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap

import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap
import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap.RoadmapStep.StepStatus
import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.RoadmapSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Keeps the roadmaps of a project's sessions in memory. A step's active time is accumulated each
 * time it leaves [StepStatus.RUNNING].
 */
class RoadmapServiceImpl : RoadmapService {
  private val sessions = MutableStateFlow<Map<String, RoadmapSession>>(emptyMap())

  override suspend fun getRoadmap(sessionId: String): RoadmapSession? = sessions.value[sessionId]

  override suspend fun saveRoadmap(roadmap: Roadmap) {
    // Saving replaces any earlier session with the same id by an Active one.
    sessions.update { it + (roadmap.sessionId to RoadmapSession.Active(roadmap)) }
  }

  override suspend fun updateStepStatus(
    sessionId: String,
    stepId: String,
    status: StepStatus,
    message: String?,
    associatedFilePath: String?,
  ) {
    // The map is left as it is for an unknown session, for one that is not Active, or for an
    // unknown step.
    sessions.update { all ->
      val roadmap = (all[sessionId] as? RoadmapSession.Active)?.roadmap ?: return@update all
      val step = roadmap.steps[stepId] ?: return@update all
      val now = System.currentTimeMillis()
      val duration = step.stepDuration
      val resumed = duration.lastResumeTimeMillis
      // The clock starts when a step enters RUNNING and stops when it leaves. For example, resumed
      // at 1000 and left at 4000 with 500 already accumulated gives 3500. A repeated RUNNING keeps
      // the first resume time, and a negative elapsed time counts as zero.
      val newDuration =
        when {
          status == StepStatus.RUNNING && resumed == null ->
            duration.copy(lastResumeTimeMillis = now)
          status != StepStatus.RUNNING && resumed != null ->
            Roadmap.RoadmapStep.StepDuration(
              duration.accumulatedActiveDurationMillis + (now - resumed).coerceAtLeast(0L)
            )
          else -> duration
        }
      // A null message or path keeps the step's current value.
      val newStep =
        step.copy(
          status = status,
          message = message ?: step.message,
          artifactPath = associatedFilePath ?: step.artifactPath,
          stepDuration = newDuration,
        )
      val newRoadmap = roadmap.copy(steps = roadmap.steps + (stepId to newStep))
      all + (sessionId to RoadmapSession.Active(newRoadmap))
    }
  }

  override fun observeRoadmap(sessionId: String): Flow<RoadmapSession?> =
    sessions.map { it[sessionId] }.distinctUntilChanged()

  override suspend fun clearSession(sessionId: String) {
    sessions.update { it - sessionId }
  }
}

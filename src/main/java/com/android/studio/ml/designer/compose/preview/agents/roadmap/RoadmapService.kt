package com.android.studio.ml.designer.compose.preview.agents.roadmap

import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap
import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.RoadmapSession
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

/**
 * Interface for managing the roadmap state in a project.
 */
interface RoadmapService {
    /**
     * Gets a roadmap for a specific session.
     *
     * @param sessionId The unique identifier for the session
     * @return The roadmap session if it exists, null otherwise
     */
    suspend fun getRoadmap(sessionId: String): RoadmapSession?

    /**
     * Saves a roadmap to the session store.
     *
     * @param roadmap The roadmap to save
     */
    suspend fun saveRoadmap(roadmap: Roadmap)

    /**
     * Updates the status of a roadmap step.
     *
     * @param sessionId The session identifier
     * @param stepId The step identifier
     * @param status The new status
     * @param message Optional message to update
     * @param associatedFilePath Optional file path to associate with the step
     */
    suspend fun updateStepStatus(
        sessionId: String,
        stepId: String,
        status: Roadmap.RoadmapStep.StepStatus,
        message: String? = null,
        associatedFilePath: String? = null
    )

    /**
     * Observes changes to a roadmap.
     *
     * @param sessionId The session identifier
     * @return Flow of roadmap updates
     */
    fun observeRoadmap(sessionId: String): Flow<RoadmapSession?>

    /**
     * Clears a roadmap session.
     *
     * @param sessionId The session identifier
     */
    suspend fun clearSession(sessionId: String)

    /**
     * The companion lets callers write RoadmapService.getInstance(project) without naming or
     * constructing the implementation class.
     */
    companion object {
        /**
         * Gets an instance of the roadmap service for the given project.
         *
         * @param project The IntelliJ project
         * @return The roadmap service instance
         */
        fun getInstance(project: Project): RoadmapService {
            // The lookup is keyed by the interface, so callers get whichever implementation is
            // registered for RoadmapService. Project services are created once per project, so
            // every caller in the same project shares one roadmap state.
            return project.getService(RoadmapService::class.java)
        }
    }
}

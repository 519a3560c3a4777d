package com.google.aiplugin.agents.planning

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Planning Mode state of each session of a project: whether the planning agent runs and
 * whether the user approved its implementation plan.
 */
class PlanningModeManager {
  private class SessionState {
    val planApproved = MutableStateFlow(false)
    val agentRunning = MutableStateFlow(false)
  }

  private val sessions = ConcurrentHashMap<String, SessionState>()

  private fun session(sessionId: String) = sessions.getOrPut(sessionId) { SessionState() }

  /** Sets up the state of [sessionId] unless it exists. */
  fun initializeIfNecessary(sessionId: String) {
    session(sessionId)
  }

  /** Records that the planning agent of [sessionId] started. */
  fun onAgentStart(sessionId: String) {
    session(sessionId).agentRunning.value = true
  }

  /** Records that the planning agent of [sessionId] ended. */
  fun onAgentEnd(sessionId: String) {
    session(sessionId).agentRunning.value = false
  }

  /** Whether the planning agent of [sessionId] runs. */
  fun isAgentRunning(sessionId: String): StateFlow<Boolean> =
    session(sessionId).agentRunning.asStateFlow()

  /** Whether the user approved the implementation plan of [sessionId]. */
  fun isPlanApproved(sessionId: String): StateFlow<Boolean> =
    session(sessionId).planApproved.asStateFlow()

  /** Records the user's approval of the implementation plan of [sessionId]. */
  fun approvePlan(sessionId: String) {
    session(sessionId).planApproved.value = true
  }

  /**
   * Takes in a new version of the implementation plan of [sessionId]: the user has to review and
   * approve it again.
   */
  fun updatePlanFileAndCommentingSession(sessionId: String) {
    session(sessionId).planApproved.value = false
  }

  companion object {
    /** The manager of [project]. */
    fun getInstance(project: Project): PlanningModeManager =
      project.getService(PlanningModeManager::class.java)
  }
}

package com.google.studiobot.controller

import com.intellij.openapi.project.Project
import java.util.UUID

/** Opens conversations in agent editor tabs. */
object ConversationEditorTabs {
  /** Opens [conversationId] in a new agent editor tab with its own controller. */
  fun open(project: Project, conversationId: String) {
    val controllerId = UUID.randomUUID().toString()
    DefaultTrajectoryActionHandler.performNewTabAction(project, conversationId, controllerId)
  }
}

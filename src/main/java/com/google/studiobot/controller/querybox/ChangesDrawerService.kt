package com.google.studiobot.controller.querybox

import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/** The files the agent changed in each conversation, for the changes drawer. */
@Service(Service.Level.PROJECT)
class ChangesDrawerService(val project: Project) {
  /** The paths the file edit calls of [conversationId] touched, in order of first change. */
  @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
  fun changedFiles(conversationId: String): Flow<List<String>> =
    flow { emit(ConversationManager.getInstance(project).getConversation(conversationId)) }
      .flatMapLatest { conversation ->
        conversation?.state?.map { state ->
          state.trajectory.steps
            .filterIsInstance<ToolCallStep>()
            .mapNotNull { (it.payload as? FileEditToolPayload<*>)?.absolutePath }
            .distinct()
        } ?: emptyFlow()
      }
      .distinctUntilChanged()

  companion object {
    /** The service of [project]. */
    fun getInstance(project: Project): ChangesDrawerService =
      project.getService(ChangesDrawerService::class.java)
  }
}

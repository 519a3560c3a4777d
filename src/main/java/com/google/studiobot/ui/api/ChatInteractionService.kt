package com.google.studiobot.ui.api

import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Path

/** Lets other features send queries to the chat and open conversations. */
interface ChatInteractionService {
  /**
   * Sends [query] with [blobs] and [payloads] to [conversationTarget], shown in [editorTarget];
   * falls back to the tool window when agent editor tabs are off.
   */
  suspend fun submitQueryInEditor(
    query: String,
    blobs: List<InMemoryBlob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    editorTarget: EditorTarget,
    conversationTarget: ConversationTarget,
  ): ChatInEditorResult

  /** Sends [query] with [blobs] and [payloads] to [conversationTarget] in the tool window. */
  suspend fun submitQueryWithPayloadsInToolWindow(
    query: String,
    blobs: List<InMemoryBlob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    conversationTarget: ConversationTarget,
  ): ChatInToolWindowResult

  /**
   * Sends [query] with [blobs] to [conversationTarget] in the tool window, referencing each of
   * [fileReferences].
   */
  suspend fun submitQueryInToolWindow(
    query: String,
    blobs: List<InMemoryBlob> = emptyList(),
    fileReferences: List<Path> = emptyList(),
    conversationTarget: ConversationTarget = ConversationTarget.NewConversation(),
  ): ChatInToolWindowResult

  /** Shows [conversationId] in the tool window; false when there is no tool window. */
  suspend fun openConversationInToolWindow(conversationId: String): Boolean

  /** Adds [reference] to the tool window's query box; false when there is no tool window. */
  suspend fun addCodeReferenceInToolWindow(reference: CodeReference): Boolean

  companion object {
    /** The service of [project]. */
    fun getInstance(project: Project): ChatInteractionService = project.service()
  }
}

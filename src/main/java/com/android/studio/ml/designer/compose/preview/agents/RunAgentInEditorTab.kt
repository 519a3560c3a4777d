package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.studiobot.Blob
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.trajectory.UserQueryStep.UserQueryPayload
import com.google.studiobot.ui.api.ChatInEditorResult
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.google.studiobot.ui.api.EditorTarget
import com.google.studiobot.ui.api.InMemoryBlob
import com.intellij.openapi.project.Project

/**
 * Starts a new conversation of [agentConfig] in a new agent editor tab, sending [userQuery] with
 * the images [attachments] and the hidden [payloads].
 */
suspend fun runAgentInEditorTab(
  project: Project,
  agentConfig: AgentConfiguration,
  userQuery: String,
  attachments: List<Blob>,
  payloads: List<UserQueryPayload>?,
): ChatInEditorResult =
  ChatInteractionService.getInstance(project)
    .submitQueryInEditor(
      query = userQuery,
      blobs = attachments.map { InMemoryBlob(it.data, it.mimeType.toString()) },
      payloads = payloads.orEmpty(),
      editorTarget = EditorTarget.NewTab,
      conversationTarget = ConversationTarget.NewConversation(agentConfig),
    )

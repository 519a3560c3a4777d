package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** What a tool handler may use while it runs. */
interface ToolContext {
  /** The project the agent works in. */
  val project: Project

  /** The scope of the tool call; cancelled when the call is. */
  val scope: CoroutineScope

  /** Decides what the agent may do without asking. */
  val permissionChecker: PermissionChecker

  /** The checksums of the files the agent read or wrote. */
  val documentTracker: AgentDocumentTracker

  /** Files of this agent's session. */
  val sessionStorage: SessionStorage

  /** Files of the top-level agent's session. */
  val rootSessionStorage: SessionStorage

  /** Creates blobs in the conversation's storage. */
  val blobFactory: BlobFactory

  /** Asks the model [request] outside of the trajectory and returns its answer. */
  suspend fun queryModel(
    request: String,
    systemPrompt: String? = null,
    enableWebSearch: Boolean = false,
  ): String

  /** Shows [request] to the user on [step] and waits for the answer. */
  suspend fun <ResultT> requestUserInput(step: MutableToolCallStep, request: UserRequest<ResultT>): ResultT

  /**
   * True if [request] is allowed, by the rules or by the user asked on [step]; if not, [step]
   * already has its error response.
   */
  suspend fun isPermissionApproved(step: MutableToolCallStep, request: PermissionRequest): Boolean
}

/** The context of one agent run. */
interface InvocationContext : ToolContext {
  /** The conversation the run belongs to. */
  val conversationId: String

  /** The trajectory the run adds steps to. */
  val trajectoryId: String

  /** True for a sub-agent's run. */
  val isSubAgent: Boolean

  /** The model of the run. */
  val model: ModelApi

  /** The model's configuration. */
  val modelConfig: ModelConfig

  /** The limits of the run. */
  val runConfig: RunConfig

  /** The sampling settings of the run. */
  val generationConfig: GenerationConfig

  /** Receives the events of the run. */
  val eventDispatcher: (ConversationEvent) -> Unit

  /** Asks the run to stop after the current turn. */
  fun stopAgent()

  /** True once a stop was asked. */
  fun isAgentStopped(): Boolean

  /** The context for a sub-agent whose trajectory is [trajectoryId]. */
  fun makeSubAgentContext(trajectoryId: String): InvocationContext
}

/*
 * Runs the Planning Mode LLM agent for one session, with AskUserToolV1 left out of the default
 * tool set. Each run initializes the session in the project's PlanningModeManager and marks the
 * agent as started. It then swaps in a permission checker whose policy auto-approves file reads
 * and listings under the session's artifact directory. It delegates to LlmAgent.run and tells the
 * manager the agent ended when the returned flow completes. processEphemeralMessages emits the
 * session's ephemeral messages to the UI and appends them to the prompt as a user message. It
 * first checks that context sharing is enabled whenever files were used.
 */
package com.google.aiplugin.agents.planning.agent

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.planning.PlanningModeManager
import com.google.aiplugin.agents.planning.prompts.PlanningModePromptProvider
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.tools.ui.AskUserToolV1
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.Permission
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionPolicy
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.permissions.PermissionState
import com.google.studiobot.ui.querybox.attachments.MarkdownArtifactComments
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onCompletion

/**
 * The agent used in Planning Mode.
 *
 * @param project The current project.
 * @param scope The coroutine scope this agent works in.
 * @param sessionId The current session.
 * @param tools The set of tools this agent can use.
 * @param agentTools The agent tools this agent can use.
 * @param promptProvider The prompt provider to use for the agent's system instructions.
 */
class PlanningModeAgent(
  val project: Project,
  val scope: CoroutineScope,
  val sessionId: String,
  tools: Set<Tool<*>> =
    ToolsProvider.getTools(project).filter { it !is AskUserToolV1 }.toSet(),
  agentTools: Set<AgentTool<*>> = setOf(),
  promptProvider: PromptProvider = PlanningModePromptProvider,
) : LlmAgent(promptProvider, tools, agentTools) {
  // Looked up once per agent instance, so every run of this agent reports start and end for the
  // same sessionId to the same manager.
  private val manager = PlanningModeManager.getInstance(project)

  override suspend fun processEphemeralMessages(
    context: InvocationContext,
    prompt: Prompt,
    flowCollector: FlowCollector<Content>,
  ): Prompt {

    // Get formatted ephemeral messages
    val ephemeralMessages = EphemeralMessages.getEphemeralMessages(context)
    // With no ephemeral messages, nothing is emitted and the caller's prompt is returned
    // unchanged.
    if (ephemeralMessages.isEmpty()) return prompt

    // Convert to Prompt format
    val formattedMessage = formatAsPrompt(ephemeralMessages)
    // This same formatted text is wrapped in the user message below, so the UI and the model
    // receive identical wording.
    flowCollector.emit(Content.PlanningModeContent.EphemeralMessage(formattedMessage))

    // Build the prompt
    val ephemeralPrompt =
      with(PromptBuilderImpl(project)) {
        userMessage { text(formattedMessage, emptyList()) }
        build()
      }

    // Verify that context sharing is allowed
    val usedAnyFiles =
      ephemeralPrompt.messages.any {
        // A message counts as using files if any chunk lists files, or if it is a context message
        // holding a file the user did not attach.
        it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
          (it is Prompt.ContextMessage && it.files.any { file -> !file.attachedByUser })
      }
    // Throws IllegalStateException when files were used but context sharing is off; the prompt is
    // then not extended.
    check(
      !usedAnyFiles ||
        ContextSharingSettingsProvider.isContextSharingAllowed(project)
    ) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }
    // The result is the incoming prompt combined with the one-message ephemeral prompt built
    // above.
    return appendPrompt(project, prompt, ephemeralPrompt)
  }

  override suspend fun run(
    context: InvocationContext,
    prompt: Prompt,
  ): Flow<Content> {
    // Initialization must come before onAgentStart so the session exists when the start is
    // recorded.
    manager.initializeIfNecessary(sessionId)
    manager.onAgentStart(sessionId)

    // Set up permissions.
    val artifactDirPath =
      ProjectUtil.getProjectDataPath(project, ".artifacts/$sessionId")

    // The anonymous subclass below layers the Planning Mode policy over these project settings.
    // Writes and saves go straight to the parent, so a decision the user saves during a run lands
    // in the project settings.
    val parent = PermissionSettings.getPermissionSettings(project)
    val permissionChecker =
      PermissionChecker(
        project =
          project,
        permissionSettings =
          object :
            PermissionSettings(
              parent = parent,
              policy = PlanningModePermissionPolicy(artifactDirPath = artifactDirPath.toString()),
              project = project,
            ) {
            // Saving and all set operations delegate to the parent.
            override val saveTarget: PermissionSettings
              get() = parent

            override fun set(
              permissionId: String,
              state: PermissionState?,
            ) {
              parent.set(permissionId, state)
            }
          },
      )

    val agentContext = context.withPermissions(permissionChecker)
    // onCompletion fires when the collected flow finishes normally, fails or is cancelled. If the
    // caller never collects the flow, onAgentEnd is not called.
    return super.run(agentContext, prompt).onCompletion {
      manager.onAgentEnd(sessionId)
    }
  }

  // For two comments, toPromptString yields the header line followed by two blocks joined by a
  // newline. Each block is fenced by "----" lines and lists the comment, its text range and its
  // selected text. An empty comment list yields only the header and its trailing newline.
  companion object {
    /**
     * Returns a prompt version of [this] value.
     *
     * @param path The markdown file's path.
     * @return The prompt version of [this] value.
     */
    fun MarkdownArtifactComments.toPromptString(path: String): String =
      "The user left the following comments on $path:\n" +
        comments.joinToString(separator = "\n") { comment ->
          """
          ----
          Comment: ${comment.comment}
          Text range: ${comment.markdownTextRange}
          Selected text: ${comment.markdownText}
          ----
        """
            .trimIndent()
        }
  }

  // Every branch returns either null, which gives no decision, or an approval; this policy never
  // denies.
  private class PlanningModePermissionPolicy(private val artifactDirPath: String) : PermissionPolicy {
    override fun getDecision(
      context: PermissionChecker.Context,
      permission: Permission,
    ): PermissionDecision? = null

    override fun getDecision(
      context: PermissionChecker.Context,
      request: PermissionRequest,
    ): PermissionDecision? {
      // Read and list operations inside the artifact dir are approved automatically.

      if (request !is FilePermissionRequest) return null
      if (request.operation !in GRANTED_OPERATIONS) return null
      val pathOrUrl = request.pathOrUrl
      // Because the strict flag is false, a request for the artifact directory itself also passes,
      // not only paths beneath it.
      if (!FileUtil.isAncestor(artifactDirPath, pathOrUrl, false)) return null

      return PermissionDecision.Approved(
        rationale = "Automatically approved for Planning Mode artifact access."
      )
    }

    companion object {
      /**
       * Only READ and LIST are granted; any other file operation falls through to null at the
       * check above.
       */
      private val GRANTED_OPERATIONS: Set<FilePermission.FileOperation> =
        setOf(FilePermission.FileOperation.READ, FilePermission.FileOperation.LIST)
    }
  }
}

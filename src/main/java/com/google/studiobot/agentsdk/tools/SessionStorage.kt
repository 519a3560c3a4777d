package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.AgentEnvironment
import com.google.studiobot.agentsdk.conversations.getConversationStorage
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

/** A folder where the tools of one agent session keep files (large results, mostly). */
interface SessionStorage {
  /** The folder of the session. */
  val root: Path

  /** Folders the agent may read and write without asking. */
  val allowListedLocations: List<Path>

  /** The folder of the tool [toolName], created if needed. */
  fun getToolStorage(toolName: String): Path

  /** The folder of the tool of [step], created if needed. */
  fun getToolStorage(step: ToolCallStep): Path = getToolStorage(step.toolName)
}

/**
 * The session storage of the trajectory [trajectoryId]: the `session` folder of its conversation's
 * storage, which is saved and exported with the conversation; a sub-agent's storage is a
 * sub-folder.
 */
class DefaultSessionStorage(
  private val project: Project,
  private val agentEnvironment: AgentEnvironment,
  trajectoryId: String,
  override val root: Path =
    getConversationStorage(project, agentEnvironment.conversationStoragePathProvider)
      .resolve(trajectoryId)
      .resolve("session"),
) : SessionStorage {
  override val allowListedLocations: List<Path>
    get() = listOf(root)

  override fun getToolStorage(toolName: String): Path =
    Files.createDirectories(root.resolve(toolName))

  /** The storage of the sub-agent whose trajectory is [trajectoryId]. */
  fun getSessionStorageForSubAgent(trajectoryId: String): DefaultSessionStorage =
    DefaultSessionStorage(project, agentEnvironment, trajectoryId, root.resolve(trajectoryId))
}

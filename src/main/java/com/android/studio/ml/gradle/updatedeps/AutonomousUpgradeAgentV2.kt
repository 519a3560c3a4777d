package com.android.studio.ml.gradle.updatedeps

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId

/** The agent that finishes a dependency update: it builds the project and fixes what broke. */
object AutonomousUpgradeAgentV2 {
  /** The agent's configuration: the upgrade instructions and the build, file and search tools. */
  fun createConfiguration(): AgentConfiguration =
    AgentConfigurations.customAgent(
      customSections =
        PromptSectionOperationBuilder.build {
          replace(PromptSectionType.SYSTEM_INSTRUCTIONS, UPGRADE_INSTRUCTIONS)
          remove(PromptSectionType.SKILLS)
        },
      toolIds =
        setOf(
          ToolSetId.SYNC_PROJECT,
          ToolSetId.BUILD_PROJECT,
          ToolSetId.ASSEMBLE_PROJECT,
          ToolSetId.GRADLE_STRUCTURE,
          ToolSetId.VERSION_LOOKUP,
          ToolSetId.READ_FILE,
          ToolSetId.WRITE_FILE,
          ToolSetId.GREP,
          ToolSetId.FIND_FILES,
        ),
    )
}

/** What the upgrade agents are told to do. */
internal val UPGRADE_INSTRUCTIONS =
  """
  # Goal
  The user updated dependencies of this Gradle project. Make the project build again.
  1. Sync the project, then build it.
  2. For each error, read the code and the release notes you know of the updated library, and fix
     the code for the new version. Do not undo the updates.
  3. Build again until the build passes, then sum up what you changed.
  If an update cannot be made to work, say which one and why.
  """.trimIndent()

/*
 * Records an analyze_file call for display: the card shows a search icon and bundle texts for
 * running and completed that name only the file. getPaths exposes the analyzed file.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What an analyze_file call shows: the file analyzed. */
@Serializable
@SerialName("AnalyzePayload")
data class AnalyzePayload(override val args: AnalyzeFileToolArgs) :
  ToolCallPayload<AnalyzeFileToolArgs>, PathProviderPayload {
  override val icon: ToolIconEnum
    get() = ToolIconEnum.SEARCH

  /**
   * File.name keeps only the last path segment, so /a/b/Main.kt gives Main.kt.
   */
  override val runningDisplayText: String
    get() =
      AgentsCoreBundle.message(
        "sml.studiobot.agent.tool.analyzeFile.running",
        File(args.absolutePath).name,
      )

  override val completedDisplayText: String
    get() =
      AgentsCoreBundle.message(
        "sml.studiobot.agent.tool.analyzeFile.completed",
        File(args.absolutePath).name,
      )

  /**
   * The project is ignored, since the argument is already an absolute path; the list always holds
   * exactly one file.
   */
  override fun getPaths(project: Project): List<File> = listOf(File(args.absolutePath))
}

/*
 * Offers Gradle build, sync, assemble-all and version-lookup tools to V1 agents, but only in
 * projects where `isGradle` holds. Each tool class pairs a name and running/completed display
 * texts with a factory for its handler. The build and assemble-all tools share
 * `GradleBuildHandlerV1` and differ only in the command line they hand it: the agent's own text
 * for the first, and the fixed `assemble` for the second. Tool arguments are decoded into the
 * `@Serializable` argument classes, and the tools that take no arguments use `GradleNoArgsV1`.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.gradle.VersionLookupToolV1
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import kotlinx.serialization.Serializable

/** Offers the Gradle tools to the agents of the V1 generation, in Gradle projects. */
class GradleToolsProvider : ToolsProvider {
  /**
   * A project that is not Gradle gets an empty list, so none of the four tools is offered there.
   */
  override fun getToolSets(project: Project): List<ToolsProvider.ToolSet> =
    if (!project.isGradle) emptyList()
    else
      listOf(
        ToolsProvider.ToolSet {
          // Each run of this lambda constructs new tool instances rather than reusing earlier
          // ones.
          listOf(
            GradleBuildToolV1(),
            GradleSyncToolV1(),
            GradleAssembleAllToolV1(),
            VersionLookupToolV1(),
          )
        }
      )
}

@ToolDescription(
  summary = "Runs a Gradle command line in the project, e.g. `:app:assembleDebug` or `test`.",
  instructions = "Give the tasks and options only, without `./gradlew`.",
)
@ToolResult(description = "A JSON summary of the build: status, errors per task and test results.")
class GradleBuildToolV1 : Tool<GradleBuildArgsV1> {
  override val name: String = "gradle_build"

  override fun getRunningDisplayText(args: GradleBuildArgsV1): String =
    "Running Gradle: ${args.commandLine}"

  override fun getCompletedDisplayText(args: GradleBuildArgsV1): String =
    "Ran Gradle: ${args.commandLine}"

  /**
   * The command line goes to the handler unchanged, for example `:app:assembleDebug --offline`; no
   * `./gradlew` prefix is added here, so the caller gives only tasks and options.
   */
  override fun createHandler(context: ToolContext, args: GradleBuildArgsV1): ToolHandler =
    GradleBuildHandlerV1(context, args.commandLine)
}

@ToolDescription(summary = "Builds the whole project with the Gradle `assemble` task.")
@ToolResult(description = "A JSON summary of the build: status and errors per task.")
class GradleAssembleAllToolV1 : Tool<GradleNoArgsV1> {
  override val name: String = "gradle_assemble_project"

  override fun getRunningDisplayText(args: GradleNoArgsV1): String = "Building the project"

  override fun getCompletedDisplayText(args: GradleNoArgsV1): String = "Built the project"

  /**
   * This is the same handler as `gradle_build`, with the command line fixed to `assemble`, so the
   * agent cannot pick tasks or options through this tool.
   */
  override fun createHandler(context: ToolContext, args: GradleNoArgsV1): ToolHandler =
    GradleBuildHandlerV1(context, "assemble")
}

@ToolDescription(
  summary = "Syncs the project with its Gradle build files.",
  instructions = "Sync after changing build files or dependencies.",
)
@ToolResult(description = "A JSON summary of the sync: status and errors.")
class GradleSyncToolV1 : Tool<GradleNoArgsV1> {
  override val name: String = "gradle_sync"

  override fun getRunningDisplayText(args: GradleNoArgsV1): String = "Syncing the project"

  override fun getCompletedDisplayText(args: GradleNoArgsV1): String = "Synced the project"

  /**
   * Sync takes no arguments, so the handler gets only the tool context.
   */
  override fun createHandler(context: ToolContext, args: GradleNoArgsV1): ToolHandler =
    GradleSyncHandlerV1(context)
}

/**
 * `commandLine` holds the tasks and options together as one string, which is not split or checked
 * here.
 */
@Serializable
data class GradleBuildArgsV1(
  @ToolArgument("The Gradle tasks and options, e.g. `:app:assembleDebug --offline`.")
  val commandLine: String
)

/** The arguments of V1 Gradle tools that take none. */
@Serializable class GradleNoArgsV1

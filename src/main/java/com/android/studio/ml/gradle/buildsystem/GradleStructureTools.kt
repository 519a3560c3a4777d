/*
 * Declares the agent tools that answer questions about the Gradle structure: the artifact a file
 * belongs to, the tasks that build or test an artifact, the subprojects that depend on another,
 * where a build file is, and which subprojects and test artifacts exist. Every tool builds its
 * handler through structureHandler. That handler shows a running text, then inside a read action
 * checks the project with handleCheckingSyncState, rejects a project with no modules, and runs the
 * tool's code. Tools taking an ArtifactCoordinate go through artifactHandler, which also checks
 * that the subproject and source set exist and tells the code whether the subproject has an
 * Android model.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import java.nio.file.Files
import kotlinx.serialization.Serializable

@ToolDescription(
  summary = "Finds the Gradle artifact (subproject and source set) a file belongs to."
)
@ToolResult(description = "A JSON object with subproject_path and artifact_name.")
class GetGradleArtifactFromFile : Tool<FilePathArgs> {
  override val name: String = "get_gradle_artifact_from_file"

  /**
   * The path is resolved against the project folder and normalized, so segments such as ".." are
   * collapsed before the prefix test.
   */
  override fun createHandler(context: ToolContext, args: FilePathArgs): ToolHandler =
    structureHandler(context, args, "Finding the artifact of ${args.file_path}") { project ->
      val file = project.baseDir.resolve(args.file_path).normalize()
      // Pairs every source-set module with its subproject path and keeps those whose folder
      // <moduleDir>/src/<sourceSetName> contains the file. Path.startsWith compares whole name
      // elements, so src/main does not claim src/mainExtra. When several match, the module folder
      // with the most path elements wins.
      val match =
        buildModulesMap(project)
          .flatMap { (path, data) ->
            data.sourceSetModules.map { path to it }
          }
          .filter { (_, sourceSet) ->
            file.startsWith(
              sourceSet.module.moduleDir.resolve("src").resolve(sourceSet.sourceSetName)
            )
          }
          .maxByOrNull { (_, sourceSet) -> sourceSet.module.moduleDir.nameCount }
      // The success reply is pretty-printed JSON such as {"subproject_path": ":app",
      // "artifact_name": "main"}.
      match?.let { (path, sourceSet) ->
        successResponse(createGson().toJson(ArtifactCoordinate(path, sourceSet.sourceSetName)))
      }
        ?: Response.error(
          "${args.file_path} is in no artifact.",
          ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND,
        )
    }
}

@ToolDescription(summary = "Returns the Gradle task that builds an artifact.")
@ToolResult(description = "The task path, e.g. `:app:assembleDebug`.")
class GetAssembleTaskForArtifact : Tool<ArtifactCoordinate> {
  override val name: String = "get_assemble_task_for_artifact"

  override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler =
    artifactHandler(context, args, "Finding the build task of") { android ->
      val task =
        when {
          // Android subprojects use the debug variant's assemble tasks; e.g. :app with test gives
          // :app:assembleDebugUnitTest.
          android && args.artifact_name == "main" -> "assembleDebug"
          android && args.artifact_name == "test" -> "assembleDebugUnitTest"
          android && args.artifact_name == "androidTest" -> "assembleDebugAndroidTest"
          // Other subprojects use class tasks: main maps to classes, and any other source set maps
          // to <name>Classes, e.g. test to testClasses.
          args.artifact_name == "main" -> "classes"
          else -> "${args.artifact_name}Classes"
        }
      successResponse(taskPath(args.subproject_path, task))
    }
}

@ToolDescription(summary = "Returns the Gradle task that runs the tests of a test artifact.")
@ToolResult(description = "The task path, e.g. `:app:testDebugUnitTest`.")
class GetTestTaskForArtifact : Tool<ArtifactCoordinate> {
  override val name: String = "get_test_task_for_artifact"

  override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler =
    artifactHandler(context, args, "Finding the test task of") { android ->
      val task =
        when {
          // Names without "test" in any case are refused. Android test and androidTest map to the
          // debug unit-test and connected tasks. Anything else runs the task named after the
          // artifact, e.g. :lib:test.
          !isTestArtifact(args.artifact_name) -> null
          android && args.artifact_name == "test" -> "testDebugUnitTest"
          android && args.artifact_name == "androidTest" -> "connectedDebugAndroidTest"
          else -> args.artifact_name
        }
      task?.let { successResponse(taskPath(args.subproject_path, it)) }
        ?: Response.error(
          "`${args.artifact_name}` is not a test artifact.",
          ToolExecutionStatus.GRADLE_ERR_WRONG_ARTIFACT,
        )
    }
}

@ToolDescription(summary = "Lists the subprojects whose build files depend on a subproject.")
@ToolResult(description = "A JSON array of Gradle paths.")
class GetArtifactConsumers : Tool<ArtifactCoordinate> {
  override val name: String = "get_artifact_consumers"

  /**
   * The artifact name only has to exist, since consumers are matched by subproject path alone. The
   * pattern accepts project(":lib"), project(path = ":lib") and project(path: ':lib'). Because the
   * path is escaped and a quote must follow it directly, :lib does not match project(":library").
   */
  override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler =
    artifactHandler(context, args, "Finding the consumers of") { _ ->
      val dependency =
        Regex("""project\(\s*(path\s*[=:]\s*)?["']${Regex.escape(args.subproject_path)}["']""")
      // Leaves out the subproject itself and any subproject without a build file; the remaining
      // build files are read as text, and the matching paths are returned sorted.
      val consumers =
        buildModulesMap(context.project)
          .filter { (path, data) ->
            path != args.subproject_path &&
              buildFileOf(data)?.let { dependency.containsMatchIn(Files.readString(it)) } == true
          }
          .keys
          .sorted()
      successResponse(createGson().toJson(consumers))
    }
}

@ToolDescription(summary = "Returns the build file of a subproject.")
@ToolResult(description = "The absolute path of the build file.")
class GetBuildFileLocation : Tool<SubprojectArgs> {
  override val name: String = "get_build_file_location"

  override fun createHandler(context: ToolContext, args: SubprojectArgs): ToolHandler =
    structureHandler(context, args, "Finding the build file of ${args.subproject_path}") { project
      ->
      val data =
        buildModulesMap(project)[args.subproject_path]
          ?: return@structureHandler errorModuleNotFound(args.subproject_path)
      // When both build.gradle.kts and build.gradle exist, the Kotlin script is returned, because
      // buildFileOf tries it first.
      buildFileOf(data)?.let { successResponse(it.toString()) }
        ?: Response.error(
          "`${args.subproject_path}` has no build file.",
          ToolExecutionStatus.GRADLE_ERR_MISSING_DATA,
        )
    }
}

@ToolDescription(summary = "Lists the subprojects of the Gradle build.")
@ToolResult(description = "A JSON array of Gradle paths, e.g. [\":\", \":app\"].")
class GetTopLevelSubProjects : Tool<NoStructureArgs> {
  override val name: String = "get_top_level_sub_projects"

  override fun createHandler(context: ToolContext, args: NoStructureArgs): ToolHandler =
    structureHandler(context, args, "Listing the subprojects") { project ->
      successResponse(createGson().toJson(buildModulesMap(project).keys.sorted()))
    }
}

@ToolDescription(summary = "Lists the test artifacts of a subproject.")
@ToolResult(description = "A JSON array of artifact names, e.g. [\"test\", \"androidTest\"].")
class GetTestArtifacts : Tool<SubprojectArgs> {
  override val name: String = "get_test_artifacts"

  override fun createHandler(context: ToolContext, args: SubprojectArgs): ToolHandler =
    structureHandler(context, args, "Listing the test artifacts of ${args.subproject_path}") {
      project ->
      val data =
        buildModulesMap(project)[args.subproject_path]
          ?: return@structureHandler errorModuleNotFound(args.subproject_path)
      // Lists the source-set names containing "test" in any case, e.g. test and androidTest but
      // not main.
      successResponse(
        createGson().toJson(data.sourceSetModules.map { it.sourceSetName }.filter(::isTestArtifact))
      )
    }
}

@Serializable
data class FilePathArgs(
  @ToolArgument("The path of the file, relative to the project folder.") val file_path: String
)

@Serializable
data class SubprojectArgs(
  @ToolArgument("The Gradle path of the subproject, e.g. `:app`.") val subproject_path: String
)

/** The arguments of Gradle structure tools that take none. */
@Serializable class NoStructureArgs

/** The payload of a Gradle structure tool call. */
private class StructurePayload<Args>(
  override val args: Args,
  override val runningDisplayText: String,
) : GradleToolPayload<Args>

/**
 * A handler that shows [text] and answers with [respond], under a read action on a synced model.
 */
private fun <Args> structureHandler(
  context: ToolContext,
  args: Args,
  text: String,
  respond: (Project) -> Response,
): ToolHandler =
  object : GradleToolHandler<Args> {
    override fun payload(): GradleToolPayload<Args> = StructurePayload(args, text)

    /**
     * All checks and the tool's code run inside one read action. The order is the sync check, then
     * the empty-modules check, then respond, so respond only runs when there is at least one
     * subproject.
     */
    override suspend fun handle(): Response = readAction {
      handleCheckingSyncState(context.project) {
        if (buildModulesMap(context.project).isEmpty()) errorNoModules()
        else respond(context.project)
      }
    }
  }

/** A [structureHandler] for an existing artifact; [respond] learns whether it is an Android one. */
private fun artifactHandler(
  context: ToolContext,
  args: ArtifactCoordinate,
  text: String,
  respond: (android: Boolean) -> Response,
): ToolHandler =
  structureHandler(context, args, "$text ${args.subproject_path}:${args.artifact_name}") { project
    ->
    val data =
      buildModulesMap(project)[args.subproject_path]
        ?: return@structureHandler errorModuleNotFound(args.subproject_path)
    // An artifact exists only when the subproject has a source-set module with exactly that name;
    // the subproject's own module does not count.
    if (data.sourceSetModules.none { it.sourceSetName == args.artifact_name }) {
      return@structureHandler errorArtifactNotFoundInProject(
        args.artifact_name,
        args.subproject_path,
      )
    }
    // "Android" here means that GradleAndroidModel returns a model for the subproject's root
    // module.
    respond(GradleAndroidModel.get(data.rootModule.module) != null)
  }

/**
 * Returns the first of build.gradle.kts and build.gradle that is a regular file in the root
 * module's folder, or null when neither is.
 */
private fun buildFileOf(data: ProjectData) =
  listOf("build.gradle.kts", "build.gradle")
    .map { data.rootModule.module.moduleDir.resolve(it) }
    .firstOrNull { Files.isRegularFile(it) }

/**
 * A case-insensitive substring test: test, androidTest and testFixtures pass, main does not.
 */
private fun isTestArtifact(name: String) = name.contains("test", ignoreCase = true)

/**
 * Avoids doubling the root's colon: (":", "classes") gives ":classes", and (":app", "classes")
 * gives ":app:classes".
 */
private fun taskPath(subprojectPath: String, task: String) =
  if (subprojectPath == ":") ":$task" else "$subprojectPath:$task"

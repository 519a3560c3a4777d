package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.model.IdeSourceProvider
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import kotlinx.serialization.Serializable

/** An artifact of the build: a source set (such as main or test) of a Gradle subproject. */
@Serializable
data class ArtifactCoordinate(
  @ToolArgument("The Gradle path of the subproject, e.g. `:app`.") val subproject_path: String,
  @ToolArgument("The name of the artifact, e.g. `main` or `test`.") val artifact_name: String,
)

/** A handler of a Gradle structure tool: shows [payload], then answers with [handle]. */
interface GradleToolHandler<Args> : ToolHandler {
  fun payload(): GradleToolPayload<Args>

  suspend fun handle(): Response

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(payload())
    step.response = handle()
  }
}

/** The payload of a Gradle structure tool. */
interface GradleToolPayload<Args> : ToolCallPayload<Args> {
  override val icon: ToolIconEnum
    get() = ToolIconEnum.EXECUTE
}

/** The modules of one Gradle subproject: the one holding it and one per source set. */
class ProjectData(val rootModule: ModuleData, val sourceSetModules: List<SourceSetModuleData>)

/** A module of the synced project. */
class ModuleData(val module: Module)

/** The module of the source set [sourceSetName]. */
class SourceSetModuleData(val sourceSetName: String, val module: Module) {
  /** The Android source providers of this source set, or null when the model has none for it. */
  fun retrieveSourceProviders(gradleModel: GradleAndroidModel): List<IdeSourceProvider>? =
    gradleModel.sourceProviders.filter { it.name == sourceSetName }.takeIf { it.isNotEmpty() }
}

/** The subprojects of [project] by Gradle path, e.g. ":app". */
fun buildModulesMap(project: Project): Map<String, ProjectData> =
  ModuleManager.getInstance(project)
    .modules
    .groupBy { it.gradlePath }
    .mapNotNull { (path, modules) ->
      val root = modules.firstOrNull { it.sourceSetName == null } ?: return@mapNotNull null
      val sourceSets = modules.mapNotNull { m ->
        m.sourceSetName?.let { SourceSetModuleData(it, m) }
      }
      path to ProjectData(ModuleData(root), sourceSets)
    }
    .toMap()

/** Runs [action] when [project] has a synced Gradle model, and tells the model to sync if not. */
fun handleCheckingSyncState(project: Project, action: () -> Response): Response =
  if (project.isGradle) action()
  else
    Response.error(
      "The project has no synced Gradle model. Sync the project with gradle_sync first.",
      ToolExecutionStatus.GRADLE_ERR_MISSING_DATA,
    )

fun errorNoModules(): Response =
  Response.error("The project has no modules.", ToolExecutionStatus.GRADLE_ERR_NO_MODULES)

fun errorModuleNotFound(path: String): Response =
  Response.error(
    "No subproject `$path`. Use get_top_level_sub_projects to list them.",
    ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND,
  )

fun errorArtifactNotFoundInProject(artifactName: String, path: String): Response =
  Response.error(
    "No artifact `$artifactName` in `$path`. Use get_test_artifacts or " +
      "get_gradle_artifact_from_file to find artifacts.",
    ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND,
  )

fun successResponse(json: String): Response = Response.success(json)

fun createGson(): Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

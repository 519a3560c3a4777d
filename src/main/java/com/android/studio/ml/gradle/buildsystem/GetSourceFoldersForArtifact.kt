/*
 * Answers an agent tool call that lists the source folders of one Gradle artifact, given a
 * subproject path and an artifact name. Tool supplies the name, serializer and handler factory,
 * and Handler does the work inside an IDE read action. Handler looks up the subproject among the
 * project's modules, then picks the first source-set module whose name equals the artifact name.
 * It then branches on whether the subproject's root module carries an Android Gradle model. Both
 * branches return the same shape, a JSON array of folder URIs, and Payload turns the arguments
 * into timeline text.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.SmlBundle
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.util.toIoFile
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.ModuleManager
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls
import org.jetbrains.kotlin.idea.util.getSourceRoots

@ToolDescription(
  summary = "Returns the source folders for the provided artifact if it exists",
  instructions = "The input should not be inferred from path and other data. " +
                 "It should be based on returned values of get_gradle_artifact_from_file.",
)
@ToolResult(description = "An array of folders")
class GetSourceFoldersForArtifact : Tool<ArtifactCoordinate> {
  companion object {
    const val NAME = "get_source_folders_for_artifact"
  }

  override val name: String
    get() = NAME

  /**
   * The serializationId labels payloads built by Payload.serializer(), so renaming either would
   * break how existing payloads of this tool are matched.
   */
  override val serializationId = "Payload_GetSourceFoldersForArtifact_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<ArtifactCoordinate>>
    get() = Payload.serializer()

  override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler =
    Handler(context, args)


  private class Handler(private val context: ToolContext, private val args: ArtifactCoordinate) : GradleToolHandler<ArtifactCoordinate> {
    override fun payload(): GradleToolPayload<ArtifactCoordinate> = Payload(args)

    // readAction holds the IDE read lock while module and model data are read. The labelled
    // returns exit only the lambda given to handleCheckingSyncState, whose result becomes the
    // response.
    override suspend fun handle(): Response = readAction {
      val project = context.project
      handleCheckingSyncState(project) {
        val moduleManager = ModuleManager.getInstance(project)
        val modules = moduleManager.modules
        if (modules.isEmpty()) return@handleCheckingSyncState errorNoModules()

        val modulesByGradlePath = buildModulesMap(project)
        // Lookup is by exact subproject_path string, so ":app" and "app" are different keys, and a
        // miss returns an error naming the requested path.
        val requestedProjectData = modulesByGradlePath[args.subproject_path]
                                   ?: return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)


        // A non-null GradleAndroidModel on the subproject's root module sends the request down the
        // Android branch; any other subproject takes the plain module branch.
        val gradleModel = GradleAndroidModel.get(requestedProjectData.rootModule.module)
        if (gradleModel != null) {
          //android
          return@handleCheckingSyncState tryHandleAndroidModule(requestedProjectData, gradleModel)
        }
        else {
          //non-android
          return@handleCheckingSyncState tryHandleAsNonAndroidModule(requestedProjectData)
        }

      }
    }

    private fun tryHandleAndroidModule(projectData: ProjectData, gradleModel: GradleAndroidModel): Response {
      //find sourceSets with name
      val requestedSourceSetModule: SourceSetModuleData = projectData.sourceSetModules.find { it.sourceSetName == args.artifact_name }
                                                          ?: return errorArtifactNotFoundInProject(args.artifact_name,
                                                                                                   args.subproject_path)
      val sourceSetsWithName = requestedSourceSetModule.retrieveSourceProviders(gradleModel)
      // No source providers yields an empty folder list
      val sourcePath: List<File> = sourceSetsWithName?.flatMap { it.kotlinDirectories } ?: emptyList()
      // Each File becomes a URI before Gson serialization, so a folder is sent as a "file:" URI
      // string, not as a plain path.
      return successResponse(createGson().toJson(sourcePath.map { it.toURI() }))
    }

    private fun tryHandleAsNonAndroidModule(projectData: ProjectData): Response {
      //find sourceSet with name
      val requestedSourceSetModule: SourceSetModuleData = projectData.sourceSetModules.find { it.sourceSetName == args.artifact_name }
                                                          ?: return errorArtifactNotFoundInProject(args.artifact_name,
                                                                                                   args.subproject_path)
      // Without an Android model, the folders come from the module's own source roots, converted
      // from virtual files to java.io.File.
      val sourcePath: List<File> = getSourceRoots(requestedSourceSetModule.module).map { it.toIoFile() }
      return successResponse(createGson().toJson(sourcePath.map { it.toURI() }))
    }
  }

  @Serializable
  @SerialName("GetSourceFoldersForArtifactPayload")
  class Payload(override val args: ArtifactCoordinate) : GradleToolPayload<ArtifactCoordinate> {
    /**
     * Both display texts fill their bundle messages with the subproject path first and the
     * artifact name second, so the message templates must use that argument order.
     */
    override val runningDisplayText: String
      @Nls get() = SmlBundle.message(
        "sml.studiobot.timeline.agent.tool.gradle.getSourceFolders.running",
        args.subproject_path,
        args.artifact_name,
      )
    override val completedDisplayText: String
      @Nls get() = SmlBundle.message(
        "sml.studiobot.timeline.agent.tool.gradle.getSourceFolders.completed",
        args.subproject_path,
        args.artifact_name,
      )
  }
}

/*
 * Describes a read-file tool call as a serializable payload holding the target path, gathered
 * permission results, an optional display name and an optional blob. The path feeds both the
 * permission path list and the progress labels.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.agentsdk.tools.PayloadWithPermission
import com.google.studiobot.agentsdk.tools.PermissionRequestResult
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobSerializer
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.Nls
import java.io.File

/**
 * Tool call payload for reading a file.
 */
@Serializable
@SerialName("ReadFilePayload")
data class ReadFilePayload(
  override val args: ReadFileArgs,
  override val permissions: List<PermissionRequestResult> = emptyList(),
  val displayName: String? = null,
  @Serializable(with = BlobSerializer::class)
  val blob: Blob? = null,
) : PayloadWithPermission<ReadFileArgs>, PathProviderPayload {

  override val icon: ToolIconEnum
    get() = ToolIconEnum.READ

  /**
   * Ignores the project and returns one file built from the absolute path argument, without
   * checking that it exists.
   */
  override fun getPaths(project: Project): List<File> {
    val file = File(args.absolutePath)
    return listOf(file)
  }

  @get:Nls
  override val runningDisplayText: String
    get() {
      // With no display name and an absolute path such as /src/Main.kt, the label uses the base
      // name Main.kt.
      val name = displayName ?: File(args.absolutePath).name
      return AgentsCoreBundle.message("sml.studiobot.agent.tool.readFile.running", name)
    }

  @get:Nls
  override val completedDisplayText: String
    get() {
      val name = displayName ?: File(args.absolutePath).name
      return AgentsCoreBundle.message("sml.studiobot.agent.tool.readFile.completed", name)
    }

  override fun copyWithNewPermission(
    newPermission: PermissionRequestResult
  ): ToolCallPayload<ReadFileArgs> {
    // Appends rather than replaces, so earlier results keep their order and a repeated result is
    // stored twice.
    return copy(permissions = permissions + newPermission)
  }
}

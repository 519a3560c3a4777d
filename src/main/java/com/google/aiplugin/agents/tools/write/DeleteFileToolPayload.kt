/*
 * Holds what a delete_file call records and shows: its arguments, an optional display name, the
 * removed content as a diff, and the permission answers given so far. copyWithNewPermission
 * returns a new payload with one more answer appended and leaves this one unchanged. diffInfo is
 * @Transient, so it is not serialized and comes back as null. The running and completed texts name
 * the file by displayName or, failing that, by the last segment of the path.
 */
package com.google.aiplugin.agents.tools.write

import com.android.tools.idea.studiobot.DiffInfo
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.studiobot.agentsdk.tools.CriticResult
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.tools.PayloadWithPermission
import com.google.studiobot.agentsdk.tools.PermissionRequestResult
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** What a delete_file call shows: the file and, once known, its removed content as [diffInfo]. */
@Serializable
@SerialName("DeleteFileToolPayload")
data class DeleteFileToolPayload(
  override val args: DeleteFileArgs,
  val displayName: String? = null,
  @Transient val diffInfo: DiffInfo? = null,
  override val permissions: List<PermissionRequestResult> = emptyList(),
) : FileEditToolPayload<DeleteFileArgs>, PayloadWithPermission<DeleteFileArgs> {
  /**
   * Appends rather than replaces, so earlier answers stay in order, e.g. [] then [a] then [a, b].
   */
  override fun copyWithNewPermission(
    newPermission: PermissionRequestResult
  ): ToolCallPayload<DeleteFileArgs> = copy(permissions = permissions + newPermission)

  override val absolutePath: String
    get() = args.absolutePath

  override val displayFileName: String?
    get() = displayName

  /**
   * Deletion carries no critic result; this getter returns null on every call.
   */
  override val criticResult: CriticResult?
    get() = null

  override val icon: ToolIconEnum
    get() = ToolIconEnum.EDIT

  override val runningDisplayText: String
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.deleteFile.running", fileName)

  override val completedDisplayText: String
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.deleteFile.completed", fileName)

  /**
   * For /src/app/Main.kt with no displayName this is Main.kt; an empty path gives an empty name.
   */
  private val fileName: String
    get() = displayName ?: File(absolutePath).name
}

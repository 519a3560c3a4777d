/*
 * Records what a write_file call shows: its arguments, whether the file is new, an optional
 * display name, the diff, the critic's result and the permission answers given.
 * copyWithNewPermission returns a copy with one more answer appended and leaves this payload
 * unchanged. diffInfo is @Transient and comes back null after deserialization, while isNewFile,
 * displayName, criticResult and permissions are kept. The running and completed texts use the
 * display name or the last segment of the path.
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

/**
 * What a write_file call shows: the file, whether it [isNewFile], and once known its [diffInfo]
 * (not saved) and what the critic found.
 */
@Serializable
@SerialName("WriteFileToolPayload")
data class WriteFileToolPayload(
  override val args: WriteFileToolArgs,
  val isNewFile: Boolean = false,
  val displayName: String? = null,
  @Transient val diffInfo: DiffInfo? = null,
  override val criticResult: CriticResult? = null,
  override val permissions: List<PermissionRequestResult> = emptyList(),
) : FileEditToolPayload<WriteFileToolArgs>, PayloadWithPermission<WriteFileToolArgs> {
  /**
   * Appending keeps earlier answers in order, e.g. [a] plus b gives [a, b].
   */
  override fun copyWithNewPermission(
    newPermission: PermissionRequestResult
  ): ToolCallPayload<WriteFileToolArgs> = copy(permissions = permissions + newPermission)

  override val absolutePath: String
    get() = args.absolutePath

  override val displayFileName: String?
    get() = displayName

  override val icon: ToolIconEnum
    get() = ToolIconEnum.EDIT

  override val runningDisplayText: String
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.writeFile.running", fileName)

  override val completedDisplayText: String
    get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.writeFile.completed", fileName)

  /**
   * Falls back to File(absolutePath).name, e.g. build.gradle.kts for /app/build.gradle.kts.
   */
  private val fileName: String
    get() = displayName ?: File(absolutePath).name
}

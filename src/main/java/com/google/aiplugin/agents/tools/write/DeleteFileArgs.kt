package com.google.aiplugin.agents.tools.write

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of delete_file. */
@Serializable
data class DeleteFileArgs(
  @ToolArgument(description = "The absolute path of the file to delete") val absolutePath: String
)

package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of list_files. */
@Serializable
data class ListFilesToolArgs(
  @ToolArgument(description = "The absolute path of the directory to list") val absolutePath: String
)

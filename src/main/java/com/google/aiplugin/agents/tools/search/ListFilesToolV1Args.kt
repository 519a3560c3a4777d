package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of list_files. */
@Serializable
data class ListFilesToolV1Args(
  @ToolArgument(description = "The absolute path of the directory to list") val absolutePath: String
)

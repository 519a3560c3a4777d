/*
 * Holds the serializable arguments for a file-search tool: a required query and an optional
 * directory, each carrying a ToolArgument description of how the value is used.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the serialized type name regardless of the class's package.
 */
@Serializable
@SerialName("FindFilesArgs")
data class FindFilesArgs(
  @ToolArgument(
    description =
      "The file name or part of the file path to search for." +
        " Supports glob patterns like `*.kt` or `src/**/Main.kt`." +
        " Matches are case-insensitive."
  )
  val query: String,
  @ToolArgument(
    description =
      "Optional directory to search in. It accepts both absolute and relative" +
        " paths. If it's a relative path, it is resolved against the project root." +
        " If provided, the tool will first search within this directory using" +
        " the virtual file system."
  )
  val directory: String = "",
)

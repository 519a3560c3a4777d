/*
 * Declares the serializable arguments that FindFilesHandlerV1 receives: a required query string
 * and an optional directory, which is an empty string when the caller leaves it out.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable data class FindFilesArgsV1(
  @ToolArgument(
    description =
      "The file name or part of the file path to search for. Supports glob patterns like " +
      "`*.kt` or `src/**/Main.kt`. Matches are case-insensitive.",
  )
  val query: String,
  @ToolArgument(
    description =
      "Optional directory to search in. It accepts both absolute and relative paths. " +
      "If it's a relative path, it is resolved against the project root. If provided, " +
      "the tool will first search within this directory using the virtual file system.",
  )
  val directory: String = "",
)

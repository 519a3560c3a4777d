package com.google.studiobot.agentsdk.tools

import kotlinx.serialization.Serializable

/** The payload of a call that edits one file, at [absolutePath]. */
interface FileEditToolPayload<Args> : ToolCallPayload<Args> {
  /** The edited file. */
  val absolutePath: String

  /** How the file is named to the user; null to use its file name. */
  val displayFileName: String?

  /** What the code critic found in the file after the edit; null if it did not run. */
  val criticResult: CriticResult?
}

/** One problem the code critic found in a file: its [message], [severity] and 1-based [line]. */
@Serializable
data class CriticIssue(val message: String, val severity: String, val line: Int? = null)

/**
 * What the code critic found after an edit: the issues the edit [introduced], those it [fixed] and
 * those [stillPresent], summed up in [header].
 */
@Serializable
data class CriticResult(
  val introduced: List<CriticIssue>,
  val fixed: List<CriticIssue>,
  val stillPresent: List<CriticIssue>,
  val header: String,
)

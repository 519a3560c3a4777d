package com.android.studio.ml.bot.ui.compose.timeline

/** Code of the editor a query is about. */
sealed interface Attachment {
  /** The file at [path], at [projectRelativePath] in the project when it is in it. */
  data class File(val path: String, val projectRelativePath: String?) : Attachment

  /** The text [selection] of [path], lines [startLine] to [endLine], from 0. */
  data class CodeSelection(
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val selection: String,
  ) : Attachment
}

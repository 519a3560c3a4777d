package com.google.tools.intellij.aiplugin.outlines

import com.intellij.openapi.vfs.VirtualFile

/** The outlines of [file]: a note per line they describe. */
data class OutlinesData(
  val file: VirtualFile,
  val outlines: List<Outline>,
  val status: Status,
  val errorMessage: String? = null,
  val inEditorOutlinesVisible: Boolean = false,
) {
  /** How the outlines came to be. */
  enum class Status {
    UP_TO_DATE,
    CANCELLED,
    ERROR,
  }

  /** The note [comment] on line [lineNumber] (1-based) of the file. */
  data class Outline(val lineNumber: Int, val comment: String)
}

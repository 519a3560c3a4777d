package com.google.aiplugin.agents.tools.search

import com.intellij.openapi.vfs.VirtualFile

/** A list_files tool: lists the children of a directory. */
interface ListFilesTool {
  companion object {
    /** The names of [files], one a line, directories ending with "/". */
    fun formatResponse(files: List<VirtualFile>): String =
      files.joinToString("\n") { "${it.name}${if (it.isDirectory) "/" else ""}" }
  }
}

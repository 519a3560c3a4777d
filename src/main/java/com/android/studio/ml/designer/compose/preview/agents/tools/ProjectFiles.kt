package com.android.studio.ml.designer.compose.preview.agents.tools

import com.intellij.openapi.project.Project
import java.io.File

/** The file at [path]: as given when absolute, otherwise under the project's base directory. */
fun resolveProjectFile(project: Project, path: String): File {
  val file = File(path)
  return if (file.isAbsolute) file else File(project.basePath ?: "", path)
}

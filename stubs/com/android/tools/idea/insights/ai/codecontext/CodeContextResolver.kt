// Host stand-in: the App Quality Insights CodeContextResolver, finding the project files of a crash
// by the file names in its frames.
package com.android.tools.idea.insights.ai.codecontext

import com.android.tools.idea.insights.model.connection.Connection
import com.android.tools.idea.insights.model.event.Event
import com.intellij.openapi.project.Project
import java.nio.file.Files
import kotlin.io.path.name
import kotlin.io.path.readText

/** Finds the source files of [project] that a crash touches. */
class CodeContextResolver(private val project: Project) {
  /** The files named in the frames of [stacktraceGroup]. */
  suspend fun getSource(
    connection: Connection,
    stacktraceGroup: Event.StacktraceGroup,
  ): CodeContextData =
    getSource(
      stacktraceGroup.exceptions
        .flatMap { it.frames }
        .mapNotNull { FILE.find(it)?.groupValues?.get(1) }
    )

  /** The project files with the names [fileNames]. */
  suspend fun getSource(fileNames: List<String>): CodeContextData {
    val wanted = fileNames.map { it.substringAfterLast('/') }.toSet()
    val files =
      Files.walk(project.baseDir).use { paths ->
        paths.filter { it.name in wanted && Files.isRegularFile(it) }.toList()
      }
    return CodeContextData(
      files.map {
        CodeContextData.CodeContext(project.baseDir.relativize(it).toString(), it.readText())
      }
    )
  }

  private companion object {
    val FILE = Regex("""\(([\w$]+\.(?:kt|java)):\d+\)""")
  }
}

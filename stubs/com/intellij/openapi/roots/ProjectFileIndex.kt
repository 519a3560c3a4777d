// Host stand-in: the IDE's ProjectFileIndex; the project directory is the one content root.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile

/** Which files belong to the content of [project]: those in its directory. */
class ProjectFileIndex(private val project: Project) {
  /** The content root holding [file], or null when it lies outside the project. */
  fun getContentRootForFile(file: VirtualFile): VirtualFile? =
    project.guessProjectDir()?.takeIf { isInContent(file) }

  /** Whether [file] lies in the project directory. */
  fun isInContent(file: VirtualFile): Boolean {
    val base = project.basePath ?: return false
    return file.isInLocalFileSystem && (file.path == base || file.path.startsWith("$base/"))
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectFileIndex =
      project.getService(ProjectFileIndex::class.java)
  }
}

package com.google.studiobot.agentsdk.utils

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

/**
 * The file at [pathOrUrl], a path or a `file:` or `jar:` URL, or null when there is none or it is
 * a directory and [allowDirectories] is false.
 */
fun findVirtualFile(
  pathOrUrl: String,
  fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  allowDirectories: Boolean = false,
): VirtualFile? {
  val file =
    when {
      pathOrUrl.startsWith("jar:") || pathOrUrl.contains("!/") ->
        JarFileSystem.getInstance().findFileByPath(pathOrUrl.removePrefix("jar:").removePrefix("file://"))
      pathOrUrl.startsWith("file://") -> LocalFileSystem.getInstance().findFileByPath(pathOrUrl.removePrefix("file://"))
      else -> fileSystem.findFileByPath(pathOrUrl)
    }
  return file?.takeIf { allowDirectories || !it.isDirectory }
}

/**
 * Opens the file at [pathOrUrl], a path or a `file:` URL, in an editor of [project], at [startLine]
 * (-1: the start) where the editor can scroll.
 */
fun navigateToPath(project: Project, pathOrUrl: String, startLine: Int = -1) {
  val file = findVirtualFile(pathOrUrl, allowDirectories = true) ?: return
  if (startLine >= 0) {
    FileEditorManager.getInstance(project).openEditor(OpenFileDescriptor(project, file, startLine, 0), true)
  } else {
    FileEditorManager.getInstance(project).openFile(file, true)
  }
}

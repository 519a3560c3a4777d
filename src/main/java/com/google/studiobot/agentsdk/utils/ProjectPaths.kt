package com.google.studiobot.agentsdk.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * The path of [path] relative to the project's directory, or [path] itself when it lies outside.
 */
private fun relativeToProject(path: String, project: Project): String {
  val base = project.basePath?.replace('\\', '/') ?: return path
  val independent = path.replace('\\', '/')
  return if (independent.startsWith("$base/")) independent.removePrefix("$base/") else independent
}

/** The path of this file relative to the project's directory, or its full path outside it. */
fun VirtualFile.projectRelativePath(project: Project): String = relativeToProject(path, project)

/** How the file at [path] is named to the user: its path in the project, or its full path. */
fun getDisplayFileName(path: String, project: Project): String = relativeToProject(path, project)

/** How [file] is named to the user: its path in the project, or its full path. */
fun getDisplayFileName(file: VirtualFile, project: Project): String =
  file.projectRelativePath(project)

/**
 * The directory a command given [directory] runs in: the project's directory when it is empty or
 * "(root)", else [directory], resolved against the project's directory when relative; null when
 * the project has no directory.
 */
fun resolveWorkDir(project: Project, directory: String): File? {
  val base = project.basePath?.let { File(it) }
  if (directory.isBlank() || directory == "(root)") return base
  val dir = File(directory)
  return if (dir.isAbsolute) dir else base?.resolve(directory)
}

/** A path in [dir] named after [name] with [extension] that no file has yet. */
fun getUniqueFile(dir: Path, name: String, extension: String): Path =
  generateSequence(0) { it + 1 }
    .map { dir.resolve(if (it == 0) "$name.$extension" else "$name-$it.$extension") }
    .first { !Files.exists(it) }

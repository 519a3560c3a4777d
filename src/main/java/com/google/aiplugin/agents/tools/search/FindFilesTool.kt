package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** A find_files tool: finds files by name or path. */
interface FindFilesTool {
  companion object {
    /**
     * The files below [directory] (relative to the project, or absolute; the project when empty)
     * whose names contain [query], or, for a glob [query], whose names (paths, when it holds a
     * "/") match it; case-insensitive, at most [maxResults], without the files kept from agents.
     */
    suspend fun findFiles(
      permissions: PermissionChecker,
      query: String,
      project: Project,
      maxResults: Int,
      directory: String,
    ): List<VirtualFile> {
      val root = findDirectory(permissions, project, directory) ?: return emptyList()
      val isGlob = query.any { it in "*?{[" }
      val regex = if (isGlob) convertGlobToRegex(query.removePrefix("/")) else null
      val matches = { file: VirtualFile ->
        when {
          regex == null -> file.name.contains(query, ignoreCase = true)
          query.contains('/') -> regex.matches(file.projectRelativePathOrPath(project, root))
          else -> regex.matches(file.name)
        }
      }
      return readAction {
        val aiExclude = AiExcludeService.getInstance(project)
        val found = mutableListOf<VirtualFile>()
        val queue = ArrayDeque(root.children.toList())
        while (queue.isNotEmpty() && found.size < maxResults) {
          val file = queue.removeFirst()
          if (file.name.startsWith(".")) continue
          if (aiExclude.getExclusionStatus(file).isBlocked(permissions)) continue
          if (matches(file)) found += file
          if (file.isDirectory) queue.addAll(file.children)
        }
        found
      }
    }

    /**
     * The directory [directory] names, relative to the project or absolute; the project's when it
     * is empty; null when there is none or it is kept from agents.
     */
    fun findDirectory(
      permissions: PermissionChecker,
      project: Project,
      directory: String,
    ): VirtualFile? {
      val path = project.resolveDirectory(directory).ifEmpty { project.basePath ?: return null }
      val dir = LocalFileSystem.getInstance().findFileByPath(path)?.takeIf { it.isDirectory }
      return dir?.takeUnless {
        AiExcludeService.getInstance(project).getExclusionStatus(it).isBlocked(permissions, true)
      }
    }

    /** The paths of [files], one a line, directories ending with "/". */
    fun formatResponse(files: List<VirtualFile>): String =
      if (files.isEmpty()) "No files found"
      else files.joinToString("\n") { "${it.path}${if (it.isDirectory) "/" else ""}" }

    private fun VirtualFile.projectRelativePathOrPath(project: Project, root: VirtualFile) =
      path.removePrefix("${project.basePath ?: root.path}/")
  }
}

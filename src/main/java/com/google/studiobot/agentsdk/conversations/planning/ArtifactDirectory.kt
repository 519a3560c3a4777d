package com.google.studiobot.agentsdk.conversations.planning

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path

/** The folder, in the IDE's data of the project, where a session keeps its [Artifact]s. */
object ArtifactDirectory {
  /** The artifact folder of session [sessionId]; it may not exist yet. */
  fun getArtifactDirectoryPath(project: Project, sessionId: String): Path =
    ProjectUtil.getProjectDataPath(project).resolve("artifacts").resolve(sessionId)

  /** The artifact folder of session [sessionId], created if missing; null if it cannot be. */
  fun getOrCreateArtifactDirectory(project: Project, sessionId: String): VirtualFile? {
    val path = Files.createDirectories(getArtifactDirectoryPath(project, sessionId))
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
  }
}

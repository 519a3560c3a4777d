package com.google.studiobot.controller.planning

import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.ui.querybox.attachments.MarkdownArtifactComments
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/**
 * The implementation plans planning mode writes for conversations, and the user's review
 * comments on them waiting to go with the next query.
 */
@Service(Service.Level.PROJECT)
class PlanningModeV2Manager(private val project: Project) {
  private val pendingComments = ConcurrentHashMap<String, MarkdownArtifactComments>()

  /** The implementation plan of [trajectoryId], or null while there is none. */
  fun getPlanFile(trajectoryId: String): VirtualFile? {
    val path =
      ArtifactDirectory.getArtifactDirectoryPath(project, trajectoryId)
        .resolve(Artifact.IMPLEMENTATION_PLAN.fileName)
    if (!Files.isRegularFile(path)) return null
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
  }

  /** The plan of [trajectoryId] as it appears; checked every second. */
  fun getPlanFileFlow(trajectoryId: String): Flow<VirtualFile?> =
    flow {
        while (true) {
          emit(getPlanFile(trajectoryId))
          delay(1.seconds)
        }
      }
      .distinctUntilChanged()

  /** Adds [comments] on the plan of [trajectoryId] to those that go with the next query. */
  fun addPendingComments(trajectoryId: String, comments: MarkdownArtifactComments) {
    pendingComments.merge(trajectoryId, comments) { old, new ->
      MarkdownArtifactComments(old.comments + new.comments)
    }
  }

  /** Takes the plan of [trajectoryId] and the comments waiting on it; null when there are none. */
  fun consumePendingComments(trajectoryId: String): Pair<VirtualFile?, MarkdownArtifactComments>? {
    val comments = pendingComments.remove(trajectoryId) ?: return null
    return getPlanFile(trajectoryId) to comments
  }
}

/*
 * Wraps another single-file edit handler so that a write goes ahead only when its target lies
 * inside the session's artifact directory. The tool name, args and state come straight from the
 * delegate, so observers see the delegate's own progress. handle checks the path taken from
 * writeArgs against the directory found from the context's project and session id. Only when both
 * checks pass does it call the delegate.
 */
package com.android.studio.ml.npa.import_

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState
import com.google.aiplugin.agents.tools.write.WriteFileToolV1Args
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.intellij.openapi.util.io.FileUtil

import java.io.File

import kotlinx.coroutines.flow.StateFlow

class RestrictedWriteFileToolHandler(
  private val delegateHandler: SingleFileEditHandler,
  private val context: ToolContext,
  private val writeArgs: WriteFileToolV1Args
) : SingleFileEditHandler {

  override val toolName: String = delegateHandler.toolName
  override val args = delegateHandler.args
  override val state: StateFlow<SingleFileEditHandlerState> = delegateHandler.state

  override suspend fun handle(): Response? {
    val project = context.project
    val sessionId = context.invocationContext.sessionId
    val file = File(writeArgs.absolutePath)
    // This call may create the directory, and it returns null when the directory can't be
    // obtained.
    val artifactDir = ArtifactDirectory.getOrCreateArtifactDirectory(project, sessionId)

    // Enforce that we only write to the artifact directory.
    if (artifactDir == null) {
      return Response.error(
          "Error: The artifact directory is not available, so no file can be written.",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
      )
    }
    if (!FileUtil.isAncestor(artifactDir.toNioPath().toFile(), file, true)) {
      return Response.error(
          "Error: You are only allowed to write to files in the artifact directory.",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
      )
    }

    // The delegate's response is returned unchanged.
    return delegateHandler.handle()
  }
}

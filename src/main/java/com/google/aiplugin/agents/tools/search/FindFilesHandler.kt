/*
 * Runs a file search for an agent tool call and records the work on the trajectory step. The step
 * payload is set twice: first with only the arguments, then with the arguments plus the mapped
 * results. After that, the formatted text of the found files becomes the step's successful
 * response.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.projectRelativePath
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response

class FindFilesHandler(
  val context: ToolContext,
  val args: FindFilesArgs,
) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // Setting the arguments first means the payload holds them even while findFiles is still
    // running.
    step.updatePayload(FindFilesPayload(args))

    val foundFiles = FindFilesTool.findFiles(context.permissionChecker, args.query, context.project, 100, args.directory)
    val results = foundFiles.map { file ->
      SearchResult(
        isDirectory = file.isDirectory,
        absoluteFilePath = file.path,
        projectRelativePath = projectRelativePath(file, context.project)
      )
    }
    // Replaces the earlier payload; each result carries both its absolute path and its
    // project-relative path.
    step.updatePayload(FindFilesPayload(args, results))

    // The response text is built from the raw file list, not from the SearchResult list.
    val resp = FindFilesTool.formatResponse(foundFiles)
    step.response = Response.success(resp)
  }
}

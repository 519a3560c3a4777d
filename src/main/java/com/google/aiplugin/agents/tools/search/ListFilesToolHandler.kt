/*
 * Runs one list_files call, checking in order that the path is a directory, that aiexclude does
 * not exclude it, and that the user approves listing it. Any failed check ends the call. The
 * children are then filtered by their own aiexclude status and recorded both in the payload and as
 * a newline list in the response.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperation
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.ProjectFilePermission
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import java.io.File

/** Runs one list_files call: lists the children of the directory the user allows listing. */
class ListFilesToolHandler(val context: ToolContext, val args: ListFilesToolArgs) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(ListFilesPayload(args))
    val dir = readAction { findVirtualFile(args.absolutePath, allowDirectories = true) }
    // A path to a regular file gets the same not-found error as a missing one.
    if (dir == null || !dir.isDirectory) {
      step.setResponse(
        Response.error("directory not found", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      )
      return
    }
    val aiExclude = AiExcludeService.getInstance(context.project)
    val status = aiExclude.getExclusionStatus(dir)
    // Only this exact status stops the call here; the children below are checked with isBlocked
    // instead.
    if (status == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
      step.setResponse(
        Response.error(
          "directory blocked by aiexclude",
          ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
        )
      )
      return
    }
    val request =
      FilePermissionRequest.request(
        PermissionChecker.Context(context.project, context.permissionChecker),
        File(args.absolutePath),
        FileOperation.LIST,
      )
    // Returns without setting a response itself when the request is not approved.
    if (!context.isPermissionApproved(step, request)) return

    // Computed once for the directory and passed to each child's isBlocked check, so every child
    // is judged alike as inside or outside the project.
    val outsideProject = readAction { !ProjectFilePermission.isInProject(dir, context.project) }
    val files =
      readAction {
        dir.children.filter {
          !aiExclude.getExclusionStatus(it).isBlocked(context.permissionChecker, outsideProject)
        }
      }
    val results =
      files.map {
        SearchResult(it.isDirectory, it.path, it.projectRelativePath(context.project))
      }
    step.updatePayload(ListFilesPayload(args, results))
    step.setResponse(
      Response.success(
        if (files.isEmpty()) "directory is empty" else ListFilesTool.formatResponse(files)
      )
    )
  }
}

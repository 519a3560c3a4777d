/*
 * Runs one find_usages call by wrapping the older FindUsagesToolV1 handler. The call's ToolContext
 * is copied into a ToolContextV1 with no model, and with session and root storage rewrapped by
 * their root paths. The older handle() runs the search, and its Response is converted back. The
 * step's payload is set twice: first with the arguments alone, then with the hits the older
 * handler published.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.InvocationContext as InvocationContextV1
import com.google.aiplugin.agents.Response as ResponseV1
import com.google.aiplugin.agents.SessionStorage as SessionStorageV1
import com.google.aiplugin.agents.tools.ToolContext as ToolContextV1
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.vfs.VirtualFileSystem

/**
 * Runs one find_usages call. The search is the one of [FindUsagesToolV1], run in this call's
 * project, permissions, document tracker and storage.
 */
class FindUsagesToolHandler(
  private val context: ToolContext,
  private val args: FindUsagesArgs,
  private val fileSystem: VirtualFileSystem,
  private val maxResults: Int,
  private val maxResultsInResponse: Int,
) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(FindUsagesPayload(args))
    val search =
      FindUsagesToolV1.Handler(
        ToolContextV1(
          InvocationContextV1(
            project = context.project,
            sessionId = (context as? InvocationContext)?.conversationId.orEmpty(),
            permissions = context.permissionChecker,
            documentTracker = context.documentTracker,
            model = null,
            sessionStorage = SessionStorageV1(context.sessionStorage.root),
            rootSessionStorage = SessionStorageV1(context.rootSessionStorage.root),
          )
        ),
        fileSystem,
        with(args) {
          FindUsagesToolV1.Args(
            symbol, contextSnippet, contextFile, type, filter, include, exclude, after, before,
            context,
          )
        },
        maxResults,
        maxResultsInResponse,
      )
    val response = search.handle()
    // Read after handle() returns, so it holds the hits of the finished search rather than those
    // found so far.
    step.updatePayload(FindUsagesPayload(args, search.searchResults.value))
    step.setResponse(response.toResponse())
  }

  /**
   * Statuses map by enum constant name, so each status the older Response can hold needs a
   * ToolExecutionStatus constant of the same name, or valueOf throws IllegalArgumentException.
   * Errors carry the error text and successes the status text, each empty when null.
   */
  private fun ResponseV1.toResponse(): Response =
    if (executionStatus.isError) {
      Response.error(error.orEmpty(), ToolExecutionStatus.valueOf(executionStatus.name))
    } else {
      Response.success(status.orEmpty(), ToolExecutionStatus.valueOf(executionStatus.name))
    }
}

/*
 * Runs one web_search call of the older tool interface. It asks for the web search permission for
 * the query and publishes each approval status in state for the chat. Unless the user rejects it,
 * it sends the model a research prompt carrying the query and returns the model's answer.
 */
package com.google.aiplugin.agents.tools.websearch

import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Runs one web_search call: once the user allows it, has the model research the query. */
class ActiveWebSearchHandlerV1(
  private val context: ToolContext,
  override val args: WebSearchArgsV1,
  override val approvalProvider: SettableApprovalProvider? =
    context.userApprovalProvider as? SettableApprovalProvider,
) : WebSearchHandlerV1 {
  /**
   * Starts as the default approval state and changes only in the permission callback.
   */
  private val _state = MutableStateFlow(DefaultToolStateWithApproval())
  override val state: StateFlow<DefaultToolStateWithApproval> = _state.asStateFlow()

  override suspend fun handle(): Response {
    val approval =
      context.getAndWaitForPermission(SharedPermissions.WEB_SEARCH_PERMISSION.request(args.query)) {
        _state.value = DefaultToolStateWithApproval(it)
      }
    // Only Rejected stops the call; any other status the wait returns goes on to the model query.
    if (approval == ApprovalStatus.Rejected) {
      return Response.error(
        "User rejected the web search",
        ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }
    val answer =
      context.queryModel(
        "You are a research assistant. Search the web for the following query and summarize " +
          "what you find, naming your sources:\n${args.query}"
      )
    // A null or blank answer becomes an error given with no explicit status.
    return if (answer.isNullOrBlank()) Response.error("The web search returned nothing")
    else Response.success(answer)
  }
}

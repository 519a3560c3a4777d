/*
 * Sealed approval-aware web search handler type exposing WebSearchArgsV1 arguments.
 */
package com.google.aiplugin.agents.tools.websearch

import com.google.aiplugin.agents.ToolHandlerWithApproval

sealed interface WebSearchHandlerV1 : ToolHandlerWithApproval {
  val args: WebSearchArgsV1
}

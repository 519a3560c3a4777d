package com.google.aiplugin.agents.tools

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.fold

/**
 * What a tool call works with.
 *
 * @param userApprovalProvider where the user's approval of the call comes from, or null when the
 *   call is not approved by hand.
 */
class ToolContext(
  val invocationContext: InvocationContext,
  val userApprovalProvider: UserApprovalProvider? = null,
) {
  /** The project the call works on. */
  val project
    get() = invocationContext.project

  /** Decides which actions of the call are allowed. */
  val permissions
    get() = invocationContext.permissions

  /** Where the call keeps files. */
  val sessionStorage
    get() = invocationContext.sessionStorage

  /** Where the tools of the top-level run keep files. */
  val rootSessionStorage
    get() = invocationContext.rootSessionStorage

  /** Sends [query] to the model as a user message and returns its answer; null without a model. */
  suspend fun queryModel(query: String): String? {
    val model = invocationContext.model ?: return null
    val prompt = buildPrompt(project) { userMessage { text(query, emptyList()) } }
    return model
      .generateContent(prompt)
      .filterIsInstance<Content.TextContent>()
      .fold("") { answer, content -> answer + content.text }
  }
}

package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow

/** Answers a request: takes the user's prompt and streams back what it says and does. */
interface Agent {
  /**
   * Whether the agent keeps its own history of earlier runs, so a chat sends it only the new
   * request rather than the whole conversation.
   */
  val managesOwnPromptHistory: Boolean
    get() = false

  /** Runs the agent on [prompt] with [context]; the flow runs the agent when collected. */
  suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content>
}

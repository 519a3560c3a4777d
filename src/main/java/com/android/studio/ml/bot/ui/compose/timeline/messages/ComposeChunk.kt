package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler

/** One part of a reply in the timeline. */
sealed interface ComposeChunk {
  /**
   * A call of [tool] with the model's [args], decoded into [parsedArgs] (null when they did not
   * decode), run by [toolHandler]. [response] is set once the call has returned.
   */
  class ToolCall<Args : Any>(
    val tool: Tool<Args>,
    val args: Map<String, Any?>,
    val parsedArgs: Args?,
    val toolHandler: ToolHandler?,
    response: Response? = null,
  ) : ComposeChunk {
    /** The response of the call, or null while it runs. */
    var response: Response? by mutableStateOf(response)
  }

  /** The numbers of lines a code chunk adds and deletes. */
  data class CodeDiffStats(val addedLines: Int, val deletedLines: Int)
}

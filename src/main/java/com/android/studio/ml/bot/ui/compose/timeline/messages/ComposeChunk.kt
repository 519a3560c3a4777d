package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import org.jetbrains.jewel.foundation.code.MimeType as JewelMimeType
import org.jetbrains.jewel.markdown.MarkdownBlock

/** One part of a reply in the timeline. */
sealed interface ComposeChunk {
  /**
   * A call of [tool] with the model's [args], decoded into [parsedArgs] (null when they did not
   * decode), run by [toolHandler]. [response] is set once the call has returned; its text is of
   * [responseMimeType] (null: plain text) and it may come with an [image]. [id] names the call.
   */
  class ToolCall<Args : Any>(
    val tool: Tool<Args>,
    val args: Map<String, Any?>,
    val parsedArgs: Args?,
    val toolHandler: ToolHandler?,
    response: Response? = null,
    val responseMimeType: JewelMimeType? = null,
    val image: ImageAttachment? = null,
    val id: String = "",
  ) : ComposeChunk {
    /** The response of the call, or null while it runs. */
    var response: Response? by mutableStateOf(response)
  }

  /**
   * A code block of a reply: its [code], the [markdownBlock] it was parsed into, the [actions]
   * offered on it and, for a diff, its [codeDiffStats]. [isFinished] is set once it has streamed
   * in full.
   */
  class Code(
    val code: CodeText,
    val markdownBlock: MarkdownBlock.CodeBlock.FencedCodeBlock,
    val actions: List<ChunkAction>,
    isFinished: Boolean,
    val codeDiffStats: CodeDiffStats? = null,
  ) : ComposeChunk {
    /** Whether the block has streamed in full. */
    var isFinished: Boolean by mutableStateOf(isFinished)
  }

  /** A passage of a reply in [markdown]. */
  data class Text(val markdown: String) : ComposeChunk

  /** The [text] of a code block in [language], or of no known language. */
  data class CodeText(val text: String, val language: MimeType?)

  /** The numbers of lines a code chunk adds and deletes. */
  data class CodeDiffStats(val addedLines: Int, val deletedLines: Int)
}

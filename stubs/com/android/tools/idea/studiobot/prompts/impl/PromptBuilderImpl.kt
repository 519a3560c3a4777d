// Host stand-in: the IDE's PromptBuilderImpl, the builder of a Prompt.
package com.android.tools.idea.studiobot.prompts.impl

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Builds a [Prompt] for [project], message by message. */
open class PromptBuilderImpl(val project: Project) {
  internal class BuiltPrompt(override val messages: List<Prompt.Message>, override val functions: List<Prompt.Function>) :
    Prompt {
    /** Set by adjustTokenEstimate when the prompt stands for a larger one. */
    var adjustedTokenEstimate: Int? = null

    override val tokenEstimate: Int
      get() = adjustedTokenEstimate ?: super.tokenEstimate
  }

  /** Collects the chunks of one message. */
  class MessageBuilder {
    internal val chunks = mutableListOf<Prompt.Chunk>()

    fun text(text: String, filesUsed: Collection<VirtualFile>) {
      chunks += Prompt.Chunk.TextChunk(text, filesUsed)
    }

    fun blob(data: ByteArray, mimeType: MimeType, filesUsed: Collection<VirtualFile>, metadata: Map<String, String>) {
      chunks += Prompt.Chunk.BlobChunk(data, mimeType, filesUsed, metadata)
    }

    /** The model's call [id] of the function [name] with the JSON arguments [args]. */
    fun functionCall(id: String, name: String, args: String) {
      chunks += Prompt.Chunk.FunctionCallChunk(id, name, args)
    }

    /** The [response] of the function call [id] to [name]. */
    fun functionResponse(id: String, name: String, response: String) {
      chunks += Prompt.Chunk.FunctionResponseChunk(id, name, response)
    }
  }

  private val messages = mutableListOf<Prompt.Message>()
  private val functions = mutableListOf<Prompt.Function>()

  fun systemMessage(block: MessageBuilder.() -> Unit) {
    messages += Prompt.SystemMessage(MessageBuilder().apply(block).chunks)
  }

  fun userMessage(block: MessageBuilder.() -> Unit) {
    messages += Prompt.UserMessage(MessageBuilder().apply(block).chunks)
  }

  fun modelMessage(block: MessageBuilder.() -> Unit) {
    messages += Prompt.ModelMessage(MessageBuilder().apply(block).chunks)
  }

  /** Adds a message with [files] as context. */
  fun contextMessage(files: List<Prompt.ContextFile>, block: MessageBuilder.() -> Unit) {
    messages += Prompt.ContextMessage(MessageBuilder().apply(block).chunks, files)
  }

  /** Adds every message of [prompt]. */
  fun addAll(prompt: Prompt) {
    messages += prompt.messages
  }

  fun addAllFunctions(functions: Collection<Prompt.Function>) {
    this.functions += functions
  }

  fun build(): Prompt = BuiltPrompt(messages.toList(), functions.toList())
}

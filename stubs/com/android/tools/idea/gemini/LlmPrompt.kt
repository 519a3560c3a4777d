// Host stand-in: the IDE's LlmPrompt, a prompt of role-tagged messages that other IDE features build.
package com.android.tools.idea.gemini

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A prompt for the model: messages in order. */
class LlmPrompt(val project: Project, val messages: List<Message>) {
  /** Who speaks a message. */
  enum class Role {
    SYSTEM,
    USER,
    MODEL,
  }

  /** One message: its text chunks and the files each chunk draws on. */
  class Message(val role: Role, val chunks: List<Chunk>) {
    val text: String
      get() = chunks.joinToString("\n") { it.text }
  }

  /** A piece of text built from [filesUsed]. */
  class Chunk(val text: String, val filesUsed: List<VirtualFile>)

  /** Builds one message. */
  class MessageBuilder internal constructor() {
    internal val chunks = mutableListOf<Chunk>()

    fun text(text: String, filesUsed: List<VirtualFile>) {
      chunks += Chunk(text, filesUsed)
    }
  }

  /** Builds a prompt. */
  class Builder internal constructor(private val project: Project) {
    private val messages = mutableListOf<Message>()

    fun systemMessage(block: MessageBuilder.() -> Unit) = add(Role.SYSTEM, block)

    fun userMessage(block: MessageBuilder.() -> Unit) = add(Role.USER, block)

    fun modelMessage(block: MessageBuilder.() -> Unit) = add(Role.MODEL, block)

    private fun add(role: Role, block: MessageBuilder.() -> Unit) {
      messages += Message(role, MessageBuilder().apply(block).chunks.toList())
    }

    internal fun build() = LlmPrompt(project, messages.toList())
  }
}

/** Builds an [LlmPrompt] for [project]. */
fun buildLlmPrompt(project: Project, block: LlmPrompt.Builder.() -> Unit): LlmPrompt =
  LlmPrompt.Builder(project).apply(block).build()

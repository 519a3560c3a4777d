// Host stand-in: the IDE's assistant Prompt, role-tagged messages of text and blob chunks, plus the
// functions (tools) the model may call.
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.vfs.VirtualFile

/** A prompt for the model. */
interface Prompt {
  val messages: List<Message>
  val functions: List<Function>

  /** About how many tokens the prompt takes; by default a quarter of its text length. */
  val tokenEstimate: Int
    get() = messages.sumOf { message -> message.chunks.sumOf { it.length } } / 4

  /** A function the model may call: its name, description and JSON schema of parameters. */
  class Function(val name: String, val description: String, val parametersSchema: String)

  /** A piece of a message and the files it was built from. */
  sealed class Chunk {
    abstract val filesUsed: Collection<VirtualFile>

    /** The size of the chunk in characters (bytes for a blob). */
    internal abstract val length: Int

    class TextChunk(val text: String, override val filesUsed: Collection<VirtualFile>) : Chunk() {
      override val length: Int
        get() = text.length
    }

    class BlobChunk(
      val data: ByteArray,
      val mimeType: MimeType,
      override val filesUsed: Collection<VirtualFile>,
      val metadata: Map<String, String>,
    ) : Chunk() {
      override val length: Int
        get() = data.size
    }

    /** The model's call [id] of the function [name] with the JSON arguments [args]. */
    class FunctionCallChunk(val id: String, val name: String, val args: String) : Chunk() {
      override val filesUsed: Collection<VirtualFile>
        get() = emptyList()

      override val length: Int
        get() = name.length + args.length
    }

    /** The [response] of the function call [id] to [name]. */
    class FunctionResponseChunk(val id: String, val name: String, val response: String) : Chunk() {
      override val filesUsed: Collection<VirtualFile>
        get() = emptyList()

      override val length: Int
        get() = response.length
    }
  }

  /** A file given to the model as context. */
  class ContextFile(val virtualFile: VirtualFile, val attachedByUser: Boolean)

  sealed class Message(val chunks: List<Chunk>)

  class SystemMessage(chunks: List<Chunk>) : Message(chunks)

  class UserMessage(chunks: List<Chunk>) : Message(chunks)

  class ModelMessage(chunks: List<Chunk>) : Message(chunks)

  class ContextMessage(chunks: List<Chunk>, val files: List<ContextFile>) : Message(chunks)
}

/** The text of all text chunks of the message. */
val Prompt.Message.text: String
  get() = chunks.filterIsInstance<Prompt.Chunk.TextChunk>().joinToString("\n") { it.text }

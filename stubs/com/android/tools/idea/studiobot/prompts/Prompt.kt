// Host stand-in: the IDE's assistant Prompt, role-tagged messages of text and blob chunks, plus the
// functions (tools) the model may call.
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.vfs.VirtualFile

/** A prompt for the model. */
interface Prompt {
  val messages: List<Message>
  val functions: List<Function>

  /** A function the model may call: its name, description and JSON schema of parameters. */
  class Function(val name: String, val description: String, val parametersSchema: String)

  /** A piece of a message and the files it was built from. */
  sealed class Chunk {
    abstract val filesUsed: Collection<VirtualFile>

    class TextChunk(val text: String, override val filesUsed: Collection<VirtualFile>) : Chunk()

    class BlobChunk(
      val data: ByteArray,
      val mimeType: MimeType,
      override val filesUsed: Collection<VirtualFile>,
      val metadata: Map<String, String>,
    ) : Chunk()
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

/*
 * Keeps agent notes as string properties of one JSON object in a file, and offers the write side
 * as the noteDown tool. MemoryTools reads the whole file on each recall and rewrites it whole on
 * each note. Writes hold a lock on the class object, so notes written in this JVM do not
 * interleave, even across instances. NoteDownToolV1 picks the session or root-session folder on
 * each call and writes through a new MemoryTools.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.Serializable

/** Notes kept as one JSON object in [memoryPath], read by key. */
class MemoryTools(private val memoryPath: Path) {
  /** The note stored under [key], or null when there is none (or no memory file). */
  fun recall(key: String): Any? {
    // A missing file, or a path that is a folder, means no note.
    if (!memoryPath.isRegularFile()) return null
    // Gson parses an empty file to null, which is also reported as no note.
    val notes = Gson().fromJson(memoryPath.readText(), JsonObject::class.java) ?: return null
    // Gson turns the stored element back into a plain value, so a note written by noteDown comes
    // back as a String.
    return notes.get(key)?.let { Gson().fromJson(it, Any::class.java) }
  }

  /** Stores [value] under [key] in the memory file, keeping the other notes. */
  fun noteDown(key: String, value: String) =
    synchronized(MemoryTools::class.java) {
      // Read-modify-write inside the lock. The current notes are loaded so that adding one key
      // keeps every other key.
      val notes =
        memoryPath.takeIf { it.isRegularFile() }
          ?.let { Gson().fromJson(it.readText(), JsonObject::class.java) } ?: JsonObject()
      // addProperty replaces an existing key. For example, noting "theme" twice keeps only the
      // second value.
      notes.addProperty(key, value)
      memoryPath.parent.createDirectories()
      // The whole object is written again on each note; the file holds nothing but this object.
      memoryPath.writeText(Gson().toJson(notes))
    }
}

@ToolDescription(
  summary = "Stores a note in memory.",
  description = "Stores a note in memory under a key, replacing the note kept under that key.",
  instructions = "Use this tool to keep a fact for later turns; read it back with `recall`.",
  examples = ["""noteDown(key = "my_note", value = "The app uses Material 3.")"""],
)
class NoteDownToolV1(private val useRootStorage: Boolean = false, private val fileName: String) :
  Tool<NoteDownToolV1.Args> {
  companion object {
    const val NAME = "noteDown"
  }

  override val name: String = NAME

  override fun getRunningDisplayText(args: Args) = "Noting down in memory with key ${args.key}"

  override fun getCompletedDisplayText(args: Args) = "Noted down in memory with key ${args.key}"

  override fun createHandler(context: ToolContext, args: Args): ToolHandler {
    return object : ToolHandler {
      override suspend fun handle(): Response {
        // With useRootStorage the note goes into the root session's folder instead of this call's
        // own session folder.
        val storage = if (useRootStorage) context.rootSessionStorage else context.sessionStorage
        // A new MemoryTools per call is enough, since the lock and all state live in the file and
        // the class object.
        MemoryTools(memoryPath = storage.root.resolve(fileName)).noteDown(args.key, args.value)
        return Response.success("Noted down under key: ${args.key}")
      }
    }
  }

  @Serializable
  data class Args(
    @ToolArgument(description = "The key to store the note under.") val key: String,
    @ToolArgument(description = "The note.") val value: String,
  )
}

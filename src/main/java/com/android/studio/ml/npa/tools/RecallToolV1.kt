/*
 * Implements an agent tool that looks up a stored note by key across an ordered list of memory
 * files. The handler picks root or per-session storage, resolves each file name against that root,
 * and returns the first non-null value from MemoryTools, serialized with Gson. If no file yields a
 * value, it returns an error response.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.gson.Gson
import kotlinx.serialization.Serializable
import kotlin.io.path.isRegularFile

@ToolDescription(
  summary = "Fetches a note from memory.",
  description = "Fetches a note from memory for a given key.",
  instructions = "Use this tool to recall a value previously stored with `noteDown`.",
  examples = ["""recall(key = "my_note")"""],
)
/**
 * The fileNames order is the search order, and with no names given every call ends in the error
 * response.
 */
class RecallToolV1(private val useRootStorage: Boolean = false, vararg fileNames: String) :
  Tool<RecallToolV1.Args> {
  companion object {
    const val NAME = "recall"
  }

  override val name: String = NAME
  private val fileNameList = fileNames.toList()

  override fun getRunningDisplayText(args: Args) = "Recalling from memory with key ${args.key}"

  override fun getCompletedDisplayText(args: Args) = "Recalled from memory with key ${args.key}"

  override fun createHandler(context: ToolContext, args: Args): ToolHandler {
    return object : ToolHandler {
      override suspend fun handle(): Response {
        val storage = if (useRootStorage) context.rootSessionStorage else context.sessionStorage
        // An earlier file wins when two files hold the same key: with files "a.json" and "b.json"
        // both holding key k, the value from "a.json" is returned.
        for (fileName in fileNameList) {
          val memoryPath = storage.root.resolve(fileName)
          // The common issue file is read even when it is not a regular file on disk.
          if (
            (memoryPath.isRegularFile() || memoryPath.fileName.toString() == "__common_issue.json__")
          ) {
            val value = MemoryTools(memoryPath = memoryPath).recall(args.key)
            if (value != null) {
              // The value is JSON-encoded, so a string note "x" comes back as the quoted text
              // "\"x\"".
              return Response.success(Gson().toJson(value))
            }
          }
        }
        // Reached when the list is empty, no file qualifies, or no qualifying file holds the key.
        return Response.error(
          "No note found for key: ${args.key}",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
        )
      }
    }
  }

  @Serializable data class Args(@ToolArgument(description = "The key to recall.") val key: String)
}

package com.android.studio.ml.npa.logs

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.logs.AgentLogger
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Makes the loggers of the new-project agents: each session writes one log file per agent in
 * `agent-logs/<prefix>-<session>` of the IDE's log folder.
 */
class AgentLoggerFactory private constructor() {
  private val sessionDirs = ConcurrentHashMap<String, Path>()

  /** Starts a session of [prefix] agents (for [project]) and returns its id. */
  @Suppress("UNUSED_PARAMETER")
  fun startSession(project: Project, sessionId: String?, prefix: String): String {
    val id = sessionId ?: UUID.randomUUID().toString()
    val dir = PathManager.getLogDir().resolve("agent-logs/$prefix-$id")
    sessionDirs[id] = Files.createDirectories(dir)
    return id
  }

  /** The logger of the agent [name] in session [sessionId]. */
  fun getLogger(name: String, sessionId: String): AgentLogger {
    val file = sessionDirs.getValue(sessionId).resolve("$name.log")
    return object : AgentLogger {
      override fun debug(message: String, details: String) {
        val entry = "${LocalDateTime.now()} $message\n$details\n"
        Files.writeString(file, entry, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
      }
    }
  }

  /** Ends session [sessionId]; its logs stay on disk. */
  fun endSession(sessionId: String) {
    sessionDirs.remove(sessionId)
  }

  companion object {
    private val instance = AgentLoggerFactory()

    fun getInstance(): AgentLoggerFactory = instance
  }
}

/** [messages] as readable text: each message's role and its text chunks. */
fun formatAsPrettyString(messages: List<Prompt.Message>): String =
  messages.joinToString("\n\n") { message ->
    val text =
      message.chunks.filterIsInstance<Prompt.Chunk.TextChunk>().joinToString("\n") { it.text }
    "[${message.javaClass.simpleName}]\n$text"
  }

package com.android.studio.ml.bot.commands

import com.android.studio.ml.bot.history.StoredConversation
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.asData
import com.google.studiobot.agentsdk.conversations.PersistedMetadata
import com.google.studiobot.agentsdk.conversations.TopLevelConversation
import com.google.studiobot.agentsdk.trajectory.ModelResponseStepImpl
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.agentsdk.trajectory.getExportedEntries
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import java.awt.datatransfer.StringSelection
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * The file a command writes: [path] (a leading "~" is the user's home) if given, else a new file
 * in the user's home named [baseName], the time and [extension].
 */
internal fun getOutputFile(path: String?, baseName: String, extension: String): Path =
  if (path != null) {
    Paths.get(FileUtil.expandUserHome(path))
  } else {
    val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
    Paths.get(System.getProperty("user.home")).resolve("$baseName-$time$extension")
  }

/** Writes [text] to [file], making its folder if missing. */
internal fun writeTextFile(file: Path, text: String) {
  file.toAbsolutePath().parent.createDirectories()
  file.writeText(text)
}

/** The text of [file]. */
internal fun readTextFile(file: Path): String = file.readText()

/** True if this is an existing file. */
internal fun Path.fileExists(): Boolean = Files.isRegularFile(this)

/** Puts [text] on the clipboard. */
internal fun copyToClipboard(text: String) =
  CopyPasteManager.getInstance().setContents(StringSelection(text))

/**
 * The conversation of [trajectory] as an HTML page, each entry headed by its role and, unless
 * [skipIcons], an icon of it. See [getExportedEntries] for [last], [project] and [isInternal].
 */
internal fun getTrajectoryAsHtml(
  project: Project,
  trajectory: Trajectory,
  last: Int,
  skipIcons: Boolean,
  isInternal: Boolean,
): String =
  getExportedEntries(trajectory, last, project, isInternal).joinToString(
    "\n",
    prefix = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>\n",
    postfix = "\n</body></html>\n",
  ) { entry ->
    val icon = if (skipIcons) "" else roleIcon(entry.role) + " "
    val text = escapeHtml(entry.text)
    "<h3>$icon${escapeHtml(entry.role)}</h3>\n" +
      if (entry.isCode) "<pre>$text</pre>" else "<p>${text.replace("\n", "<br>\n")}</p>"
  }

private fun roleIcon(role: String): String =
  when {
    role == "User" -> "&#128100;"
    role == "Agent" -> "&#10024;"
    role.startsWith("Tool") -> "&#128295;"
    else -> "&#8505;"
  }

private fun escapeHtml(text: String): String =
  text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/**
 * The messages of the first chat's [conversations] as steps of the current conversations, one
 * after the other.
 */
internal fun toMessages(
  project: Project,
  conversations: List<StoredConversation>,
): List<PersistableStep> =
  conversations.flatMap { it.messages }.mapIndexed { index, message ->
    if (message.fromUser) {
      UserQueryStepImpl(index.toString(), message.text)
    } else {
      ModelResponseStepImpl(
        id = index.toString(),
        thought = null,
        text = message.text,
        image = null,
        thoughtSignature = null,
        usage = null,
        modelName = null,
        toolCalls = emptyList(),
        status = StepStatus.DONE,
      )
    }
  }

/**
 * A conversation bundle of the current format holding [messages] for the chat's agent, titled by
 * the first query; importConversationBundle reads it.
 */
internal fun getConversationAsV2Json(messages: List<PersistableStep>): String {
  val now = System.currentTimeMillis()
  val metadata =
    PersistedMetadata(
      id = "",
      agentConfiguration = AgentConfigurations.genericAgent().asData(),
      title =
        messages.filterIsInstance<UserQueryStepImpl>().firstOrNull()?.text?.lineSequence()?.first(),
      trajectoryNextId = messages.size,
      creationTime = now,
      lastUserQueryTime = now,
      lastModificationTime = now,
    )
  val json = TopLevelConversation.json
  return JsonObject()
    .apply {
      addProperty("formatVersion", TopLevelConversation.CURRENT_PERSISTENCE_VERSION)
      add("metadata", JsonParser.parseString(json.encodeToString(metadata)))
      add("steps", JsonParser.parseString(json.encodeToString<List<PersistableStep>>(messages)))
    }
    .toString()
}

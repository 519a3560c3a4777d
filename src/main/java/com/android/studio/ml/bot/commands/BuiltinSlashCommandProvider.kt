/*
 * Registers six built-in chat slash commands (about, tools, export, copy, save and load) and holds
 * the handler for each one. Each anonymous command object passes its Environment, raw query and
 * split arguments to one of the public methods below. Every handler reports back through the
 * environment as a question-and-answer pair or an error answer. Export and copy render the
 * environment's trajectory as text or HTML. Save and load round-trip a conversation through
 * ConversationManager as a JSON bundle, and load first rewrites legacy format-1 files into format
 * 2. File reads and writes are moved onto Dispatchers.IO.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.ProductBrandingProviderFactory
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.history.deserializeConversations
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.studiobot.agentsdk.conversations.AbstractSlashCommand
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.Environment
import com.google.studiobot.agentsdk.conversations.SlashCommandProvider
import com.google.studiobot.agentsdk.tools.describe
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.getTrajectoryAsText
import com.intellij.ide.actions.AboutDialog
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.ex.ApplicationInfoEx
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.nio.file.Paths
import java.util.Base64
import kotlin.io.path.nameWithoutExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Provides additional slash commands supplied directly by Agent Mode. */
class BuiltinSlashCommandProvider : SlashCommandProvider {
  /**
   * Builds a new list of command objects on each call; internalMode is captured only by the export
   * command, which passes it on to the trajectory renderers.
   */
  override fun getCommands(internalMode: Boolean): List<AbstractSlashCommand> {
    return listOf(
      object : AbstractSlashCommand(
          name = "about",
          description = "Shows version info",
          provideCurrentContextFlag = true,
          hidden = false,
        ) {
          // Each perform override is a one-line delegation, so argument handling and output live
          // entirely in the matching method of this class.
          override suspend fun perform(
            environment: Environment,
            query: String,
            arguments: List<String>,
          ) = about(environment, query)
        },
      object : AbstractSlashCommand(
          name = "tools",
          description = "List available tools",
          baseMessage = "[`desc`|`nodesc`] [filters]",
          hidden = false,
        ) {
          override suspend fun perform(
            environment: Environment,
            query: String,
            arguments: List<String>,
          ) = tools(environment, query, arguments)
        },
      object : AbstractSlashCommand(
          name = "export",
          description = "Exports the conversation to a readable file",
          baseMessage = "[path.txt | path.md | path.html ] [--last count] [--no-icons]",
          provideCurrentContextFlag = true,
          hidden = false,
        ) {
          override suspend fun perform(
            environment: Environment,
            query: String,
            arguments: List<String>,
          ) = export(environment, query, arguments, internalMode)
        },
      object : AbstractSlashCommand(
          name = "copy",
          description = "Copies the conversation to the clipboard",
          baseMessage = "[--last count] [--no_markdown]",
          provideCurrentContextFlag = true,
          hidden = false,
        ) {
          override suspend fun perform(
            environment: Environment,
            query: String,
            arguments: List<String>,
          ) = copy(environment, query, arguments)
        },
      object : AbstractSlashCommand(
          name = "save",
          description = "Saves the conversation to a JSON file; it can be loaded with /load",
          baseMessage = "[path.json]",
          provideCurrentContextFlag = true,
          hidden = false,
        ) {
          override suspend fun perform(
            environment: Environment,
            query: String,
            arguments: List<String>,
          ) = save(environment, query, arguments)
        },
      object : AbstractSlashCommand(
          name = "load",
          description = "Loads a previous conversation from a JSON file",
          baseMessage = "[path.json]",
          provideCurrentContextFlag = true,
          hidden = false,
        ) {
          override suspend fun perform(
            environment: Environment,
            query: String,
            arguments: List<String>,
          ) = load(environment, query, arguments)
        },
    )
  }

  /**
   * Lists the environment's tools, either as one summary line per tool or, when "desc" or
   * "descriptions" is given, as a heading plus the full description. For example, arguments
   * ["desc", "file"] give full output for every tool whose name, summary or description contains
   * "file", ignoring case.
   */
  fun tools(environment: Environment, query: String, arguments: List<String>) {
    val full = arguments.contains("desc") || arguments.contains("descriptions")
    // The mode keywords are removed before filtering so they never act as search terms; "nodesc"
    // is only removed, so it has the same effect as leaving the flag out, and "desc" wins if both
    // are given.
    val filters = arguments.filter { it != "desc" && it != "descriptions" && it != "nodesc" }
    var tools = environment.tools.sortedBy { it.name }
    if (filters.isNotEmpty()) {
      // Several filters are combined with OR: a tool is kept if any single filter matches any of
      // its three text fields.
      tools =
        tools.filter { tool ->
          filters.any { filter ->
            tool.name.contains(filter, ignoreCase = true) ||
              tool.toolDescription.summary().contains(filter, ignoreCase = true) ||
              tool.toolDescription.description().contains(filter, ignoreCase = true)
          }
        }
    }

    val sb = StringBuilder()
    // The header names the filters only when some were given, and an empty match produces just the
    // "No available tools match" line.
    if (filters.isNotEmpty()) {
      if (tools.isEmpty()) {
        sb.append("No available tools match: " + filters.joinToString(", ") + "\n")
      } else {
        sb.append("Available tools matching " + filters.joinToString(" or ") + ":\n")
      }
    } else {
      sb.append("Available tools:\n")
    }
    for (tool in tools) {
      if (full) {
        sb.append("### `")
        sb.append(tool.name)
        sb.append("`\n")
        sb.append(tool.describe(markdown = false))
        sb.append("\n\n")
      } else {
        val summary = tool.toolDescription.summary()
        sb.append("* `")
        sb.append(tool.name)
        sb.append("`: ")
        sb.append(summary)
        sb.append("\n")
      }
    }
    // Trimming drops the trailing blank line that the last tool entry leaves behind.
    environment.emitQuestionAndAnswer(query, sb.toString().trim(), Severity.INFO)
  }

  /**
   * Writes the conversation to a file whose format comes from the path's extension. With no path
   * it writes both a Markdown file and an HTML file beside it, and it links the written files in
   * the reply.
   */
  suspend fun export(environment: Environment, query: String, arguments: List<String>, internalMode: Boolean) {
    var path: String? = null
    var last = Int.MAX_VALUE
    var skipIcons = false

    var i = 0
    // A manual index is used because "--last" takes the next argument as its value; an unknown
    // "--" option or a second path stops the command with an error before anything is written.
    while (i < arguments.size) {
      val arg = arguments[i]
      if (arg.startsWith("--")) {
        // Any option starting with "--no" or "--skip" must mention "icon": "--no-icons" or
        // "--skip-icon" set skipIcons, but "--nofoo" is rejected.
        if (arg.startsWith("--no") || arg.startsWith("--skip")) {
          if (arg.contains("icon")) {
            skipIcons = true
          } else {
            environment.emitAnswer("Unexpected argument " + arg, Severity.ERROR)
            return
          }
        } else if (arg == "--last" && i < arguments.size - 1) {
          // Pre-incrementing consumes the count so the loop's i++ moves past it. A trailing
          // "--last" with no value fails the size check and falls through to "Unexpected
          // argument".
          val count = arguments[++i].toIntOrNull()
          if (count == null) {
            environment.emitAnswer("Invalid count", Severity.ERROR)
            return
          } else {
            last = count
          }
        } else if (arg.startsWith("--last=")) {
          val count = arg.substringAfter("=").toIntOrNull()
          if (count == null) {
            environment.emitAnswer("Invalid count", Severity.ERROR)
            return
          }
          last = count
        } else {
          environment.emitAnswer("Unexpected argument " + arg, Severity.ERROR)
          return
        }
      } else {
        if (path != null) {
          environment.emitAnswer(
            "Only pass one path; found both " + path + " and " + arg,
            Severity.ERROR,
          )
          return
        }
        path = arg
      }
      i++
    }

    // Format choice, traced: "log.html" gives HTML, "log.txt" gives plain text, and "log.md", any
    // other extension or no path at all gives Markdown.
    val html = path != null && path.endsWith(".html")
    val markdown = !html && (path == null || !path.endsWith(".txt"))

    // The base name and extension are the defaults used when path is null; the load command passes
    // the same base name so its chooser opens in the same folder.
    val file = getOutputFile(path, "agent-mode-conversation", if (html) ".html" else if (markdown) ".md" else ".txt")
    val absolutePath = file.toAbsolutePath()
    var message = StringBuilder("Saved conversation to ["+file+"](file://"+absolutePath+")")

    val trajectory = environment.trajectory
    // skipIcons only reaches the HTML renderer; the text and Markdown renderer never receives it.
    val conversationText = if (html) getTrajectoryAsHtml(environment.project, trajectory, last, skipIcons, isInternal = internalMode)
    else
      getTrajectoryAsText(trajectory, markdown = markdown, last = last, project = environment.project, isInternal = internalMode)

    withContext(Dispatchers.IO) { writeTextFile(file, conversationText) }

    if (path != null) {
      environment.emitQuestionAndAnswer(query, message.toString(), Severity.INFO)
    } else {
      // The no-path case always chose Markdown, so the primary file here is never HTML and the
      // companion HTML file cannot overwrite it.
      assert(!html)
      // The companion keeps the Markdown file's name and swaps the extension, for example
      // agent-mode-conversation.md alongside agent-mode-conversation.html.
      val htmlFile = file.parent.resolve(file.nameWithoutExtension + ".html")
      val htmlContents: String = getTrajectoryAsHtml(environment.project, trajectory, last, skipIcons, isInternal = internalMode)
      withContext(Dispatchers.IO) { writeTextFile(htmlFile, htmlContents) }
      val absoluteHtml = htmlFile.toAbsolutePath()
      message.append(" and ["+htmlFile+"](file://"+absoluteHtml+")")

      environment.emitQuestionAndAnswer(query, message.toString(), Severity.INFO)
    }
  }

  /**
   * Copies the rendered conversation to the clipboard. Unlike export, unrecognised arguments and a
   * trailing "--last" without a value are silently ignored, and only the exact spelling
   * "--no_markdown" switches to plain text.
   */
  suspend fun copy(environment: Environment, query: String, arguments: List<String>) {
    var last = Int.MAX_VALUE
    var markdown = true
    var i = 0
    while (i < arguments.size) {
      val arg = arguments[i]
      if (arg == "--last" && i < arguments.size - 1) {
        // A non-numeric count such as "--last x" stops the command before anything is copied.
        val count = arguments[++i].toIntOrNull()
        if (count == null) {
          environment.emitAnswer("Invalid count", Severity.ERROR)
          return
        } else {
          last = count
        }
      } else if (arg.startsWith("--last=")) {
        val count = arg.substringAfter("=").toIntOrNull()
        if (count == null) {
          environment.emitAnswer("Invalid count", Severity.ERROR)
          return
        }
        last = count
      } else if (arg == "--no_markdown") {
        markdown = false
      }
      i++
    }

    val trajectory = environment.trajectory
    val text = getTrajectoryAsText(trajectory, markdown = markdown, last = last, project = environment.project)
    // The clipboard write runs on Dispatchers.Main, and the confirmation is emitted only after it
    // returns.
    withContext(Dispatchers.Main) { copyToClipboard(text) }
    environment.emitQuestionAndAnswer(query, "Copied conversation to clipboard", Severity.INFO)
  }

  /**
   * Builds a version summary from the branding for the current chat model, the model's display
   * name, the IDE name with its optional edition, and the IDE's extended about text.
   */
  fun about(environment: Environment, query: String) {
    val model = ChatModelManager.getInstance().currentChatModel.value
    // With no model selected, null config is passed to forModel and the reply says "none
    // selected".
    val brand = ProductBrandingProviderFactory.getInstance().forModel(model?.config())

    val sb = StringBuilder()
    sb.append(brand.productName)
    if (brand.isPreview) {
      sb.append(" (Preview)")
    }
    sb.append("\n\n")
    if (model == null) {
      sb.append("Model: none selected\n\n")
    } else {
      sb.append("Model: ${model.config().displayName}\n\n")
    }
    val applicationInfo = ApplicationInfoEx.getInstanceEx()
    val appName = applicationInfo.fullApplicationName
    sb.append("IDE: ").append(appName)
    val edition = ApplicationNamesInfo.getInstance().editionName
    if (edition != null) {
      sb.append(" (${edition})")
    }
    sb.append("\n\n")

    sb.append("```")
    // The extended about text is wrapped in a code fence so that its line breaks show as
    // preformatted text.
    sb.append(AboutDialog(environment.project).extendedAboutText)
    sb.append("```")

    environment.emitQuestionAndAnswer(query, sb.toString(), Severity.INFO)
  }

  /**
   * Serialises the active conversation into a JSON bundle and writes it to the first non-option
   * argument, or to the default output file when there is none.
   */
  suspend fun save(environment: Environment, query: String, arguments: List<String>) {
    val project = environment.project
    val conversationManager = ConversationManager.getInstance(project)

    val id = environment.trajectory.id
    val conversation = conversationManager.getConversation(id)
    // The conversation is found by the trajectory's id; if the manager has none under that id,
    // nothing is written.
    if (conversation == null) {
      environment.emitQuestionAndAnswer(query, "No active session", Severity.ERROR, false)
      return
    }
    var path = arguments.firstOrNull { !it.startsWith("--") }
    val file = getOutputFile(path, "agent-mode-conversation", ".json")

    // Failures from building the bundle or writing the file are caught and reported as an error
    // answer rather than propagated.
    try {
      val json = conversationManager.saveConversationBundle(conversation)
      withContext(Dispatchers.IO) {
        writeTextFile(file, json)
      }

      environment.emitQuestionAndAnswer(query, "Exported thread to ${file}", Severity.INFO, false)
    } catch (e: Exception) {
      environment.emitQuestionAndAnswer(query, "Failed to export: ${e.message}", Severity.ERROR, false)
    }
  }

  /**
   * Imports a conversation bundle from a JSON file, taken from the first argument or picked in a
   * file chooser, and tells the user to open it from history.
   */
  suspend fun load(environment: Environment, query: String, arguments: List<String>) {
    val project = environment.project
    val path: String = if (arguments.isNotEmpty()) {
      // Only the first argument is used, and a leading "~" is expanded to the user's home
      // directory.
      FileUtil.expandUserHome(arguments[0])
    } else {
      // The descriptor allows choosing single files only, with no folders or multiple selection,
      // and the extension filter shows only .json files.
      val chooserDescriptor = FileChooserDescriptor(
        true,
        false,
        false,
        false,
        false,
        false
      )
        .withTitle("Import Chat Thread")
        .withDescription("Choose a previously exported JSON thread file")
        .withExtensionFilter("json")
      val suggestedParent = getOutputFile(null, "agent-mode-conversation", ".json").parent
      val suggested: VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(suggestedParent.toFile())
      val chosen = FileChooser.chooseFile(
        chooserDescriptor,
        project,
        suggested
      )
      // Cancelling the chooser ends the command without any reply.
      if (chosen == null) {
        return
      }
      chosen.path
    }
    val file = Paths.get(path)
    val exists = withContext(Dispatchers.IO) {
      file.fileExists()
    }
    if (!exists) {
      environment.emitQuestionAndAnswer(query, "File not found: $path", Severity.ERROR, false)
      return
    }

    try {
      var json = withContext(Dispatchers.IO) { readTextFile(file) }
      // Legacy-format handling is best-effort: a parse failure or a bad "data" payload is
      // swallowed here, and the original text goes to the importer unchanged.
      try {
        // Convert formatVersion 1 exports to version 2
        val exportData = JsonParser.parseString(json).asJsonObject
        // A file without formatVersion counts as version 1, so conversion runs whenever it also
        // has a "data" field.
        val version = exportData.get("formatVersion")?.asJsonPrimitive?.asInt ?: 1
        if (version < 2 && exportData.has("data")) {
          // When conversion yields null, for example because no conversations were decoded, the
          // original JSON is kept.
          json = convertV1ToV2Json(project, exportData) ?: json
        }
      } catch (e: Exception) {
        // File doesn't have expected structure? Proceed without rewriting
      }

      val conversationManager = ConversationManager.getInstance(project)
      val imported = conversationManager.importConversationBundle(json)
      // A null result from the importer means the bundle was rejected; exceptions from reading or
      // importing reach the outer catch instead.
      if (imported == null) {
        environment.emitQuestionAndAnswer(query, "Failed to import thread", Severity.ERROR, false)
      } else {
        val title = imported.state.value.metadata.title
        environment.emitQuestionAndAnswer(
          query,
          "Imported thread '${title}'. Please open it from the history list.",
          Severity.INFO,
          false,
        )
      }
    } catch (e: Exception) {
      environment.emitQuestionAndAnswer(query, "Failed to import: ${e.message}", Severity.ERROR, false)
    }
  }

  /**
   * Returns format-2 JSON for a format-1 export, or null when "data" is absent or decodes to no
   * conversations. Errors from malformed Base64 or a non-string "data" value are thrown to the
   * caller.
   */
  private suspend fun convertV1ToV2Json(project: Project, exportData: JsonObject): String? {
    // Under-the-hood, inflates V1 serialization and converts to V2 and reserializes
    val dataElement = exportData.get("data") ?: return null
    val encoded = dataElement.asString ?: return null
    // The "data" field holds the format-1 serialisation as Base64; it is decoded fully into memory
    // before being streamed to the deserializer.
    val decoded = Base64.getDecoder().decode(encoded)
    val input = BufferedInputStream(ByteArrayInputStream(decoded))
    val conversations = deserializeConversations(input, null)
    // Returning null here makes load fall back to the original JSON rather than import an empty
    // conversation.
    if (conversations.isEmpty()) {
      return null
    }

    // Convert to V2
    val messages = withContext(Dispatchers.Default) { toMessages(project, conversations) }
    // Serialize as V2
    return getConversationAsV2Json(messages)
  }
}

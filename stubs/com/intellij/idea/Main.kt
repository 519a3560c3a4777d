// Host stand-in: the IDE's launcher. It does the host's part and no more: loads META-INF/plugin.xml
// from the classpath, opens a project directory, and then, as its command line asks, opens a
// registered tool window in a Compose desktop window, performs a registered action on a file and
// selection, or sends a chat query through the registered GeminiPluginApi.
package com.intellij.idea

import com.android.tools.idea.gemini.GeminiPluginApi
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.android.tools.idea.gemini.buildLlmPrompt
import com.intellij.host.PluginRegistry
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.vcs.VcsDataKeys
import git4idea.commit.GitCommitWorkflow
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.system.exitProcess

private const val CHAT_TOOL_WINDOW = "StudioBot"

private const val USAGE =
  """usage:
  window <projectDir> [toolWindowId]                 open a registered tool window
  action <projectDir> <actionId> <file> [start:end]  perform a registered action on a file
  chat <projectDir> <query...>                       send a chat query and print the conversation"""

/** The host's entry point. */
fun main(args: Array<String>) {
  if (args.size < 2) {
    System.err.println(USAGE)
    exitProcess(2)
  }
  val project = ProjectManager.getInstance().open(Path.of(args[1]))
  val code =
    when (args[0]) {
      "window" -> openToolWindow(project, args.getOrNull(2))
      "action" -> performAction(project, args.drop(2))
      "chat" -> chat(project, args.drop(2).joinToString(" "))
      else -> {
        System.err.println(USAGE)
        2
      }
    }
  if (code >= 0) {
    Disposer.dispose(project)
    Disposer.dispose(ApplicationManager.getApplication())
    exitProcess(code)
  }
}

/** Shows the tool window [id] (default: the first registered) in a window; -1 keeps the process up. */
private fun openToolWindow(project: Project, id: String?): Int {
  val registered = PluginRegistry.registrations("com.intellij.toolWindow").mapNotNull { it.attributes["id"] }
  val toolWindowId = id ?: registered.firstOrNull()
  if (toolWindowId == null || toolWindowId !in registered) {
    println("No tool window ${id ?: ""} is registered in plugin.xml (registered: $registered).")
    return 1
  }
  SwingUtilities.invokeAndWait {
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(toolWindowId)!!
    JFrame("${project.name} — ${toolWindow.stripeTitle}").apply {
      defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
      contentPane.add(toolWindow.component)
      size = Dimension(520, 760)
      isVisible = true
    }
    toolWindow.show()
    // Editor tabs the plug-in opens (agent conversations) come up in windows of their own.
    FileEditorManager.editorShowHandler = { editor ->
      JFrame("${project.name} — ${editor.getName()}").apply {
        contentPane.add(editor.getComponent())
        size = Dimension(720, 760)
        isVisible = true
      }
    }
  }
  return -1
}

/** Performs [args] = actionId, file, optional start:end selection, with an editor on the file. */
private fun performAction(project: Project, args: List<String>): Int {
  val actionId = args.getOrNull(0)
  val action = actionId?.let { ActionManager.getInstance().getAction(it) }
  if (action == null) {
    println("No action ${actionId ?: ""} is registered in plugin.xml (registered: ${PluginRegistry.actions.keys}).")
    return 1
  }
  val file = args.getOrNull(1)?.let { LocalFileSystem.getInstance().findFileByNioFile(project.baseDir.resolve(it)) }
  val document = file?.let { FileDocumentManager.getInstance().getDocument(it) }
  val editor = document?.let { Editor(it, project, file) }
  args.getOrNull(2)?.split(':')?.let { (start, end) -> editor?.selectionModel?.setSelection(start.toInt(), end.toInt()) }
  // The commit UI of the project's git repository, for the VCS actions.
  val commitWorkflow by lazy { runCatching { GitCommitWorkflow(project) }.getOrNull() }
  val context = DataContext { key ->
    when (key) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.EDITOR.name -> editor
      CommonDataKeys.VIRTUAL_FILE.name -> file
      CommonDataKeys.VIRTUAL_FILE_ARRAY.name -> file?.let { arrayOf(it) }
      VcsDataKeys.COMMIT_WORKFLOW_UI.name, VcsDataKeys.COMMIT_WORKFLOW_HANDLER.name -> commitWorkflow
      else -> null
    }
  }
  val busyBefore = activeJobs(project)
  SwingUtilities.invokeAndWait {
    val event = AnActionEvent(context, action.templatePresentation.let { p ->
      com.intellij.openapi.actionSystem.Presentation(p.text).also { it.description = p.description }
    })
    action.update(event)
    if (!event.presentation.isEnabled) println("Action $actionId is not enabled here.")
    else action.actionPerformed(event)
  }
  // An action that put a panel into the editor (quick edit) gets the editor in a window, kept up
  // until it is closed; without a display the panel cannot be used.
  if (editor != null && editor.inlayModel.blockElements.isNotEmpty() &&
    !GraphicsEnvironment.isHeadless()) {
    SwingUtilities.invokeAndWait {
      JFrame("${project.name} — ${file?.name}").apply {
        defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
        contentPane.add(editor.component)
        size = Dimension(900, 700)
        isVisible = true
      }
    }
    return -1
  }
  awaitBackgroundWork(project, busyBefore)
  FileDocumentManager.getInstance().saveAllDocuments()
  commitWorkflow?.commitMessageUi?.text?.takeIf { it.isNotBlank() }?.let { println("Commit message:\n$it") }
  return 0
}

/** The jobs running in the project's and the application's scopes. */
private fun activeJobs(project: Project): Set<Job> =
  listOf(project.coroutineScope, ApplicationManager.getApplication().coroutineScope)
    .flatMap { it.coroutineContext[Job]!!.children.filter(Job::isActive) }
    .toSet()

/**
 * Waits, up to ten minutes, for the background work an action started to end: the jobs it launched,
 * also from the EDT tasks it queued, but not the lasting jobs of services made on the way.
 */
private fun awaitBackgroundWork(project: Project, before: Set<Job>) = runBlocking {
  SwingUtilities.invokeAndWait {}
  val started = activeJobs(project) - before
  val done =
    withTimeoutOrNull(10 * 60 * 1000L) {
      // An agent in an editor tab queries in its conversation's own scope, and an agent's job may
      // keep listening after its conversation ends: wait for the action's jobs, or, once a
      // conversation of the project ran, until none has run for three seconds.
      var ran = false
      var idle = 0
      while (idle < 30) {
        val running = conversationRunning(project)
        ran = ran || running
        idle = if (running || (!ran && started.any(Job::isActive))) 0 else idle + 1
        delay(100)
      }
    }
  if (done == null) println("The action's background work did not end within ten minutes.")
}

/** True while a conversation of [project] runs a query. */
private suspend fun conversationRunning(project: Project): Boolean {
  val manager = ConversationManager.getInstance(project)
  val loaded = manager.conversationsState.value as? ConversationsState.Loaded ?: return false
  return loaded.conversations.any { manager.getConversation(it.id)?.state?.value?.metadata?.status?.isRunning() == true }
}

/** Sends [query] through the registered GeminiPluginApi. */
private fun chat(project: Project, query: String): Int {
  val api = GeminiPluginApi.EP_NAME.extensionList.firstOrNull()
  if (api == null) {
    println("No GeminiPluginApi is registered in plugin.xml yet: the assistant's runtime is not in the build.")
    return 1
  }
  // The chat runs in the plug-in's tool window, made here as the IDE would at start.
  SwingUtilities.invokeAndWait { ToolWindowManager.getInstance(project).getToolWindow(CHAT_TOOL_WINDOW) }
  val console = ChatConsole(project)
  val prompt = buildLlmPrompt(project) { userMessage { text(query, emptyList()) } }
  api.sendChatQuery(project, prompt, null, GeminiPluginApi.RequestSource.OTHER)
  return console.awaitAndPrint(timeoutMs = 10 * 60 * 1000)
}

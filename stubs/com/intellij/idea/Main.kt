// Host stand-in: the IDE's launcher. It does the host's part and no more: loads META-INF/plugin.xml
// from the classpath, opens a project directory, and then, as its command line asks, opens a
// registered tool window in a Compose desktop window, performs registered actions on a file and
// selection, sends a chat query through the registered GeminiPluginApi, or calls other registered
// extensions as their IDE features would (HostJobs.kt). The tool windows and
// editor tabs the plug-in shows come up in windows that take the actions' registered keystrokes.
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
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.vcs.VcsDataKeys
import git4idea.commit.GitCommitWorkflow
import java.awt.AWTEvent
import java.awt.Dialog
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.system.exitProcess

private const val CHAT_TOOL_WINDOW = "StudioBot"

private const val USAGE =
  """usage:
  window <projectDir> [toolWindowId]                 open a registered tool window
  action <projectDir> <actionId> <file> [start:end] [+ <actionId> <file> [start:end]]...
                                                     perform registered actions on files, in turn
  chat <projectDir> [--new-project | --import IOS|REACT_NATIVE] <query...>
                                                     send a chat query (or launch the new-project or
                                                     import agent) and print the conversation
  journey <projectDir> <journey.xml>                 run a journey's actions on the device
  insight <projectDir> <crash.txt>                   explain a crash (App Quality Insights)
  console <projectDir> <console.txt>                 follow the recomposition links of console text
  usages <projectDir> <symbol> [contextFile] [contextLines]
                                                     find the usages of a symbol, as the command line does"""

/** The host's entry point. */
fun main(args: Array<String>) {
  if (args.size < 2) {
    System.err.println(USAGE)
    exitProcess(2)
  }
  // Compose draws in software: a GL context the windows tried would hang the process's exit.
  if (System.getProperty("skiko.renderApi") == null) System.setProperty("skiko.renderApi", "SOFTWARE")
  val project = ProjectManager.getInstance().open(Path.of(args[1]))
  val code =
    when (args[0]) {
      "window" -> openToolWindow(project, args.getOrNull(2))
      "action" -> performActions(project, args.drop(2))
      "chat" -> chat(project, args.drop(2))
      "journey" -> runJourney(project, args.getOrElse(2) { "" })
      "insight" -> fetchInsight(project, args.getOrElse(2) { "" })
      "console" -> followConsoleLinks(project, args.getOrElse(2) { "" })
      "usages" -> findUsages(project, args.drop(2))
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
    showInWindows(project)
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(toolWindowId)!!
    showToolWindow(project, toolWindow).defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
    toolWindow.show()
  }
  return -1
}

/** The windows the launcher opened that are still open. */
private val openWindows = CopyOnWriteArraySet<JFrame>()

/**
 * Shows [component] in a window (or brings the window that shows it to the front), where the
 * registered keystrokes perform their actions in [context].
 */
private fun showWindow(title: String, component: JComponent, size: Dimension, context: DataContext): JFrame {
  openWindows.firstOrNull { it.contentPane.components.contains(component) }?.let { it.toFront(); return it }
  val frame = JFrame(title)
  frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
  frame.contentPane.add(component)
  frame.size = size
  val strokes = PluginRegistry.shortcuts.mapNotNull { (id, keys) -> KeyStroke.getKeyStroke(keys)?.let { it to id } }.toMap()
  val keys = { e: KeyEvent ->
    val id = strokes[KeyStroke.getKeyStrokeForEvent(e)]?.takeIf { e.id == KeyEvent.KEY_PRESSED && frame.isFocused }
    id?.let { ActionManager.getInstance().getAction(it) }?.let { perform(it, id, context) }
    id != null
  }
  KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keys)
  frame.addWindowListener(object : WindowAdapter() {
    override fun windowClosed(e: WindowEvent) {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keys)
      openWindows -= frame
    }
  })
  openWindows += frame
  frame.isVisible = true
  return frame
}

/** Shows [toolWindow] in a window whose actions see it as their TOOL_WINDOW. */
private fun showToolWindow(project: Project, toolWindow: ToolWindow): JFrame {
  val context = DataContext { key ->
    when (key) {
      CommonDataKeys.PROJECT.name -> project
      PlatformDataKeys.TOOL_WINDOW.name -> toolWindow
      else -> null
    }
  }
  return showWindow("${project.name} — ${toolWindow.stripeTitle}", toolWindow.component, Dimension(520, 760), context)
}

/** Shows [editor] (an editor tab) in a window whose actions see it as their FILE_EDITOR. */
private fun showEditor(project: Project, editor: FileEditor) {
  val context = DataContext { key ->
    when (key) {
      CommonDataKeys.PROJECT.name -> project
      PlatformDataKeys.FILE_EDITOR.name -> editor
      CommonDataKeys.VIRTUAL_FILE.name -> editor.getFile()
      else -> null
    }
  }
  showWindow("${project.name} — ${editor.getName()}", editor.getComponent(), Dimension(720, 760), context)
}

/** The tool windows and editor tabs the plug-in shows come up in windows of their own. */
private fun showInWindows(project: Project) {
  ToolWindowManager.showHandler = { showToolWindow(project, it) }
  FileEditorManager.editorShowHandler = { showEditor(project, it) }
}

/** Updates [action] in [context] and performs it, or says why it is not enabled. */
private fun perform(action: com.intellij.openapi.actionSystem.AnAction, actionId: String, context: DataContext) {
  val event = AnActionEvent(context, action.templatePresentation.let { p ->
    com.intellij.openapi.actionSystem.Presentation(p.text).also { it.description = p.description }
  })
  action.update(event)
  if (event.presentation.isEnabled) return action.actionPerformed(event)
  val about = listOfNotNull(event.presentation.text, event.presentation.description).distinct().joinToString(": ")
  println("Action $actionId is not enabled here${if (about.isEmpty()) "" else " ($about)"}.")
}

/**
 * Performs the actions of [args], groups of `actionId file [start:end]` joined by `+`, one after
 * another; then waits until the windows they opened are closed or, without any, prints the
 * conversations they started.
 */
private fun performActions(project: Project, args: List<String>): Int {
  if (!GraphicsEnvironment.isHeadless()) SwingUtilities.invokeAndWait { showInWindows(project) }
  val console = ChatConsole(project)
  val groups = args.fold(listOf(listOf<String>())) { acc, arg -> if (arg == "+") acc + listOf(listOf()) else acc.dropLast(1) + listOf(acc.last() + arg) }
  for (group in groups) {
    val code = performAction(project, group, console)
    if (code != 0) return code
  }
  if (openWindows.isEmpty()) console.printNew()
  while (openWindows.isNotEmpty()) Thread.sleep(200)
  FileDocumentManager.getInstance().saveAllDocuments()
  return 0
}

/** Performs [args] = actionId, file, optional start:end selection, with an editor on the file. */
private fun performAction(project: Project, args: List<String>, console: ChatConsole): Int {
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
  // The file is open in the IDE's editor, as the user had it when performing the action; the
  // launcher shows it only where the action puts a panel into it.
  if (file != null) SwingUtilities.invokeAndWait {
    val show = FileEditorManager.editorShowHandler
    FileEditorManager.editorShowHandler = {}
    FileEditorManager.getInstance(project).openFile(file, true)
    FileEditorManager.editorShowHandler = show
  }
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
  // A modal dialog (a settings page) may leave its services' jobs running once it is closed.
  var dialogShown = false
  val dialogs = java.awt.event.AWTEventListener { e ->
    if (e.id == WindowEvent.WINDOW_OPENED && (e.source as? Dialog)?.isModal == true) dialogShown = true
  }
  Toolkit.getDefaultToolkit().addAWTEventListener(dialogs, AWTEvent.WINDOW_EVENT_MASK)
  SwingUtilities.invokeAndWait { perform(action, actionId, context) }
  Toolkit.getDefaultToolkit().removeAWTEventListener(dialogs)
  // An action that put a panel into the editor (quick edit) gets the editor in a window, kept up
  // until it is closed; without a display the panel cannot be used.
  if (editor != null && editor.inlayModel.blockElements.isNotEmpty() &&
    !GraphicsEnvironment.isHeadless()) {
    val frameContext = DataContext { key -> if (key == CommonDataKeys.EDITOR.name) editor else context.getData(key) }
    SwingUtilities.invokeAndWait { showWindow("${project.name} — ${file?.name}", editor.component, Dimension(900, 700), frameContext) }
    return 0
  }
  awaitBackgroundWork(project, busyBefore, dialogShown, console)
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
 * also from the EDT tasks it queued, unless it showed a window or dialog; and the conversations of the
 * project, whose questions [console] asks on standard input while no window of the launcher is open.
 */
private fun awaitBackgroundWork(project: Project, before: Set<Job>, dialogShown: Boolean, console: ChatConsole) = runBlocking {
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
        // A window or dialog the action showed holds its work, not the jobs it started.
        val shown = dialogShown || openWindows.isNotEmpty()
        idle = if (running || (!ran && !shown && started.any(Job::isActive))) 0 else idle + 1
        if (openWindows.isEmpty()) console.answerNew()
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

/**
 * Sends the query of [args] through the registered GeminiPluginApi, or launches its new-project
 * agent (`--new-project`) or import agent (`--import <type>`) on it.
 */
private fun chat(project: Project, args: List<String>): Int {
  val api = GeminiPluginApi.EP_NAME.extensionList.firstOrNull()
  if (api == null) {
    println("No GeminiPluginApi is registered in plugin.xml yet: the assistant's runtime is not in the build.")
    return 1
  }
  // The chat runs in the plug-in's tool window, made here as the IDE would at start.
  SwingUtilities.invokeAndWait { ToolWindowManager.getInstance(project).getToolWindow(CHAT_TOOL_WINDOW) }
  val console = ChatConsole(project)
  when (args.firstOrNull()) {
    // Launched as the IDE's new-project wizard would, through the plug-in's API class.
    "--new-project" ->
      api.javaClass.getMethod("launchNewProjectAgent", Project::class.java, String::class.java, Collection::class.java)
        .invoke(api, project, args.drop(1).joinToString(" "), emptyList<Any>())
    "--import" -> {
      val type = GeminiPluginApi.ImportProjectType.valueOf(args.getOrElse(1) { "" }.uppercase().replace('-', '_'))
      api.launchImportProjectAgent(project, args.drop(2).joinToString(" "), emptyList(), null, type)
    }
    else -> {
      val prompt = buildLlmPrompt(project) { userMessage { text(args.joinToString(" "), emptyList()) } }
      api.sendChatQuery(project, prompt, null, GeminiPluginApi.RequestSource.OTHER)
    }
  }
  return console.awaitAndPrint(timeoutMs = 10 * 60 * 1000)
}

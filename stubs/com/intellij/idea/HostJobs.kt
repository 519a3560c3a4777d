// Host stand-in: the IDE features that call the plug-in's journey executor, App Quality Insights
// contributor, recomposition console link and command-line find usages. The launcher's modes
// `journey`, `insight`, `console` and `usages` call them as those features would, on a file or
// symbol of the user's, and print the result.
package com.intellij.idea

import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.journeys.run.JourneyAgentExecutor
import com.android.tools.idea.insights.ai.AiInsightContributor
import com.android.tools.idea.insights.ai.codecontext.CodeContextResolver
import com.android.tools.idea.insights.model.connection.Connection
import com.android.tools.idea.insights.model.event.Event
import com.android.tools.idea.layoutinspector.recompositions.ComposableDefinition
import com.android.tools.idea.layoutinspector.recompositions.LAYOUT_INSPECTOR_COMPOSABLE_INSPECTED_KEY
import com.android.tools.idea.layoutinspector.recompositions.StateReadConsoleFilterProvider
import com.android.tools.idea.studiobot.Content
import com.google.aiplugin.agents.androidcli.CliFindUsagesArgs
import com.google.aiplugin.agents.androidcli.CliFindUsagesTool
import com.google.aiplugin.agents.tools.search.SymbolResolutionException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

private const val TEN_MINUTES = 10 * 60 * 1000L

/**
 * Runs the journey file [path] (its `<action>` steps, as the journey editor reads them) through the
 * registered executor, in a chat of the tool window, and prints that chat.
 */
internal fun runJourney(project: Project, path: String): Int {
  val file = LocalFileSystem.getInstance().findFileByNioFile(project.baseDir.resolve(path))
    ?: return 1.also { println("No journey file $path.") }
  val actions = Regex("<action>(.*?)</action>", RegexOption.DOT_MATCHES_ALL)
    .findAll(String(file.contentsToByteArray())).map { it.groupValues[1].trim() }.toList()
  SwingUtilities.invokeAndWait { ToolWindowManager.getInstance(project).getToolWindow("StudioBot") }
  val console = ChatConsole(project)
  JourneyAgentExecutor.EP_NAME.extensionList.first().execute(project, project.coroutineScope, actions, file, false)
  return console.awaitAndPrint(TEN_MINUTES)
}

/**
 * Has the registered contributor explain the crash of [path]: its first line the exception, each
 * further `at ...` line a frame. Prints the insight and the files it read.
 */
internal fun fetchInsight(project: Project, path: String): Int {
  val lines = Files.readAllLines(project.baseDir.resolve(path)).filter { it.isNotBlank() }
  val frames = lines.drop(1).map { it.trim().removePrefix("at ") }
  val crash = Event(Event.StacktraceGroup(listOf(Event.ExceptionStack(lines.first(), frames))))
  val insight = runBlocking {
    AiInsightContributor.EP_NAME.extensionList.first()
      .fetchInsight(Connection(project.name, isMatchingProject = true), crash, project, CodeContextResolver(project))
  } ?: return 1.also { println("No insight.") }
  println(insight.rawInsight)
  insight.codeContextData.codeContext.forEach { println("[read] ${it.filePath}") }
  return 0
}

/**
 * Shows the console text of [path] as the Layout Inspector's console does: the registered filter
 * finds its links, each is followed, and the chat each starts is printed. The composable inspected
 * is the first `at Name(File.kt:N)` frame of the text.
 */
internal fun followConsoleLinks(project: Project, path: String): Int {
  val text = Files.readString(project.baseDir.resolve(path))
  val editor = EditorEx(Document(text), project)
  Regex("""at (\w+)\((\w+\.kt):\d+\)""").find(text)?.let {
    editor.putUserData(LAYOUT_INSPECTOR_COMPOSABLE_INSPECTED_KEY, ComposableDefinition(it.groupValues[1], it.groupValues[2]))
  }
  val filter = StateReadConsoleFilterProvider.EP_NAME.extensionList.first().createFilter(editor)
  var end = 0
  val links = text.lines().flatMap { line ->
    end += line.length + 1
    filter.applyFilter("$line\n", minOf(end, text.length))?.resultItems.orEmpty().mapNotNull { it.hyperlinkInfo }
  }
  if (links.isEmpty()) println("The console text has no link.")
  val sessions = BotToolWindowService.getInstance(project).pinnedSession
  for (link in links) {
    val before = sessions.value
    SwingUtilities.invokeAndWait { link.navigate(project) }
    runBlocking {
      withTimeout(TEN_MINUTES) {
        val session = sessions.first { it != null && it !== before }!!
        session.isRunning.first { !it }
        println("[user] ${session.displayText}\n\n[model] " +
          session.contents.value.filterIsInstance<Content.TextContent>().joinToString("") { it.text })
      }
    }
  }
  return 0
}

/**
 * Finds the usages of `args[0]` as the command line asks for them (resolved from where the file
 * `args[1]`, under the project, uses it, with `args[2]` lines around each) and prints each with its
 * file and line.
 */
internal fun findUsages(project: Project, args: List<String>): Int {
  val contextFile = args.getOrNull(1)?.let { project.baseDir.resolve(it).toString() } ?: ""
  val request = CliFindUsagesArgs(args.getOrElse(0) { "" }, contextFile, args.getOrNull(2)?.toIntOrNull() ?: 0)
  val usages = try {
    CliFindUsagesTool(project, request).run()
  } catch (e: SymbolResolutionException) {
    emptyList()
  }
  if (usages.isEmpty()) println("No usages of ${request.symbol} found.")
  usages.forEach { println("${it.file}:${it.line}: ${it.text}") }
  return 0
}

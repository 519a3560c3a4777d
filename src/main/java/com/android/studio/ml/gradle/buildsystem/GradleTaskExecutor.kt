package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.BuildEvent
import com.intellij.build.events.MessageEvent
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.name
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.w3c.dom.Element

/**
 * Runs Gradle for the agent's tools with the project's own Gradle wrapper, streaming the console
 * output and the messages read from it as [BuildEvent]s. Cancelling the collection stops Gradle.
 */
class GradleTaskExecutor {
  /**
   * Runs [goals] with [cliOptions] in the Gradle build at [buildSystemPath]. Emits the output and
   * messages, then a [BuildEvent.TestResult] per test the run reported, then [BuildEvent.Finished].
   */
  fun execute(
    project: Project,
    buildSystemPath: String,
    goals: List<String>,
    cliOptions: List<String> = emptyList(),
  ): Flow<BuildEvent> = channelFlow {
    val root = Paths.get(buildSystemPath)
    val startTime = System.currentTimeMillis()
    val successful = runGradle(root, cliOptions + goals) {}
    readTestResults(root, startTime).forEach { send(it) }
    send(BuildEvent.Finished(successful))
  }

  /**
   * Syncs the project: Gradle configures every project of the build. Emits the output and messages,
   * a closing message, and then a [GradleBuildResult] for the whole sync.
   */
  fun performSync(project: Project): Flow<BuildEvent> = channelFlow {
    val root = Paths.get(GradlePathFinder.suggestGradlePathForAgent(project))
    val output = StringBuilder()
    val messages = mutableListOf<BuildEvent.Message>()
    val successful =
      runGradle(root, listOf("help")) { event ->
        when (event) {
          is BuildEvent.Output -> output.append(event.text)
          is BuildEvent.Message -> messages += event
        }
      }
    val closing =
      when {
        successful -> BuildEvent.Message(MessageEvent.Kind.INFO, null, "Gradle sync finished")
        messages.none { it.severity == MessageEvent.Kind.ERROR } ->
          BuildEvent.Message(MessageEvent.Kind.ERROR, null, "Gradle sync failed")
        else -> null
      }
    closing?.let {
      messages += it
      send(it)
    }
    send(GradleBuildResult(successful, output.toString(), messages.toList()))
  }

  /**
   * Runs the wrapper of [root] with [arguments], sends each output line and the messages read from
   * it, also to [onEvent], and returns whether Gradle succeeded.
   */
  private suspend fun ProducerScope<BuildEvent>.runGradle(
    root: Path,
    arguments: List<String>,
    onEvent: (BuildEvent) -> Unit,
  ): Boolean {
    val process =
      GeneralCommandLine()
        .withExePath(root.resolve(GradlePathFinder.GRADLE_WRAPPER).toString())
        .withParameters(listOf("--console=plain", "--project-dir", root.toString()) + arguments)
        .createProcess()
    val parser = GradleOutputParser()
    return coroutineScope {
      for ((stream, isStdOut) in
        listOf(process.inputStream to true, process.errorStream to false)) {
        launch(Dispatchers.IO) {
          stream.bufferedReader().useLines { lines ->
            for (line in lines) {
              (listOf(BuildEvent.Output("$line\n", isStdOut)) + parser.parse(line)).forEach {
                synchronized(onEvent) { onEvent(it) }
                send(it)
              }
            }
          }
        }
      }
      try {
        runInterruptible(Dispatchers.IO) { process.waitFor() } == 0
      } catch (e: CancellationException) {
        process.destroy()
        throw e
      }
    }
  }

  /** The results of the tests in the JUnit reports of [root] written since [startTime]. */
  private fun readTestResults(root: Path, startTime: Long): List<BuildEvent.TestResult> {
    val reports =
      Files.find(
          root,
          8,
          { path, attributes ->
            path.name.startsWith("TEST-") &&
              path.name.endsWith(".xml") &&
              path.parent?.parent?.name == "test-results" &&
              attributes.lastModifiedTime().toMillis() >= startTime
          },
        )
        .use { it.toList() }
    return reports.flatMap { report ->
      // <module>/build/test-results/<task>/TEST-*.xml
      val taskName =
        gradlePathOf(root, report.parent.parent.parent.parent).trimEnd(':') +
          ":" +
          report.parent.name
      val suite = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report.toFile())
      val output =
        listOf("system-out" to true, "system-err" to false).flatMap { (tag, isStdOut) ->
          suite.getElementsByTagName(tag).elements().map {
            BuildEvent.Output(it.textContent, isStdOut)
          }
        }
      suite.getElementsByTagName("testcase").elements().map { case ->
        val failure =
          (case.getElementsByTagName("failure").elements() +
              case.getElementsByTagName("error").elements())
            .firstOrNull()
        val status =
          when {
            failure != null -> BuildEvent.TestStatus.FAILED
            case.getElementsByTagName("skipped").length > 0 -> BuildEvent.TestStatus.SKIPPED
            else -> BuildEvent.TestStatus.PASSED
          }
        BuildEvent.TestResult(
          taskName,
          case.getAttribute("classname"),
          case.getAttribute("name"),
          status,
          failure?.textContent.orEmpty(),
          output,
        )
      }
    }
  }

  private fun org.w3c.dom.NodeList.elements(): List<Element> =
    (0 until length).map { item(it) as Element }

  companion object {
    private val instance = GradleTaskExecutor()

    /** The executor of the application. */
    fun getInstance(): GradleTaskExecutor = instance
  }
}

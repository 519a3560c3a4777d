package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.BuildEvent
import com.intellij.build.events.MessageEvent

/**
 * Reads the messages out of plain Gradle console output: Kotlin and Java compiler errors and
 * warnings, tagged with the task that was running, and the "What went wrong" part of a failure.
 */
internal class GradleOutputParser {
  private var currentTask: String? = null
  private var failure: StringBuilder? = null

  /** The messages that [line] completes. */
  @Synchronized
  fun parse(line: String): List<BuildEvent.Message> {
    failure?.let { text ->
      if (line.isNotBlank() && !line.startsWith("* ")) {
        text.appendLine(line)
        return emptyList()
      }
      failure = null
      return listOf(BuildEvent.Message(MessageEvent.Kind.ERROR, null, text.toString().trim()))
    }
    TASK.matchEntire(line)?.let { currentTask = it.groupValues[1] }
    if (line == "* What went wrong:") failure = StringBuilder()
    val kotlin = KOTLIN_MESSAGE.matchEntire(line)
    if (kotlin != null) {
      val (kind, path, lineNumber, column, text) = kotlin.destructured
      return listOf(message(kind == "e", text, path, lineNumber, column))
    }
    val java = JAVA_MESSAGE.matchEntire(line)
    if (java != null) {
      val (path, lineNumber, kind, text) = java.destructured
      return listOf(message(kind == "error", text, path, lineNumber, null))
    }
    return emptyList()
  }

  private fun message(isError: Boolean, text: String, path: String, line: String, column: String?) =
    BuildEvent.Message(
      if (isError) MessageEvent.Kind.ERROR else MessageEvent.Kind.WARNING,
      currentTask,
      text,
      path,
      line.toInt(),
      column?.toInt(),
    )

  private companion object {
    val TASK = Regex("""> Task (:\S*).*""")
    val KOTLIN_MESSAGE = Regex("""([ew]): (?:file://)?(.+?):(\d+):(\d+) (.*)""")
    val JAVA_MESSAGE = Regex("""(.+\.java):(\d+): (error|warning): (.*)""")
  }
}

/** The message as one line for the model, e.g. `/src/A.kt:3:5: Unresolved reference 'x'.`. */
fun formatErrorForLlm(message: BuildEvent.Message): String =
  if (message.filePath == null) message.text
  else
    listOfNotNull(message.filePath, message.line, message.column, " ${message.text}")
      .joinToString(":")

/**
 * Replaces the last line of [console] with [text], the way a terminal handles a carriage return.
 */
internal fun replaceLastLineWith(console: StringBuilder, text: String) {
  console.setLength(console.lastIndexOf("\n").let { if (it < 0) 0 else it + 1 })
  console.append(text)
}

package com.android.studio.ml.gradle.buildsystem

/**
 * Splits a Gradle command line such as `./gradlew --offline :app:test --tests Foo` into the options
 * of the Gradle run and the tasks with their own options.
 */
class GradleCliParser {
  /** What a command line asks Gradle to do. */
  data class Command(val tasks: List<String>, val cliOptions: List<String>)

  /** Parses [commandLine]; a leading `gradlew`, `./gradlew` or `gradle` is dropped. */
  fun parse(commandLine: String): Command {
    val words =
      TOKEN.findAll(commandLine)
        .map { match -> match.groupValues.drop(1).firstOrNull { it.isNotEmpty() }.orEmpty() }
        .toMutableList()
    if (words.firstOrNull()?.substringAfterLast('/')?.removeSuffix(".bat") in LAUNCHERS) {
      words.removeFirst()
    }
    val tasks = mutableListOf<String>()
    val cliOptions = mutableListOf<String>()
    val iterator = words.iterator()
    while (iterator.hasNext()) {
      val word = iterator.next()
      when {
        word in OPTIONS_WITH_VALUE -> {
          cliOptions += word
          if (iterator.hasNext()) cliOptions += iterator.next()
        }
        word in FLAGS || FLAG_PREFIXES.any { word.startsWith(it) } -> cliOptions += word
        else -> tasks += word
      }
    }
    return Command(tasks, cliOptions)
  }

  private companion object {
    val TOKEN = Regex("""'([^']*)'|"([^"]*)"|(\S+)""")
    val LAUNCHERS = setOf("gradlew", "gradle")
    val OPTIONS_WITH_VALUE =
      setOf("-x", "--exclude-task", "-p", "--project-dir", "-I", "--init-script")
    val FLAG_PREFIXES = listOf("-P", "-D", "--console=", "--max-workers=")
    val FLAGS =
      setOf(
        "--offline",
        "--info",
        "-i",
        "--debug",
        "-d",
        "--stacktrace",
        "-s",
        "--full-stacktrace",
        "--scan",
        "--continue",
        "--quiet",
        "-q",
        "--warn",
        "-w",
        "--parallel",
        "--no-daemon",
        "--rerun-tasks",
        "--refresh-dependencies",
        "--build-cache",
        "--no-build-cache",
        "--configuration-cache",
        "--no-configuration-cache",
        "--dry-run",
        "-m",
      )
  }
}

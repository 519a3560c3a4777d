/*
 * Runs two identical builds, a sync and a source-folder lookup as tool calls in one scripted turn,
 * over a one-module Gradle project. Its gradlew is a shell script that appends a line to "$0.runs"
 * on every run. It fails with a compiler error when that file reaches two lines, so the first
 * build succeeds and the second fails. The script writes ${'$'} so a literal $ reaches the shell
 * and Kotlin does not interpolate it. The responses keep call order, so index 0 to 3 matches the
 * build, build, sync and lookup calls.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import java.nio.file.Path
import kotlin.io.path.setPosixFilePermissions
import java.nio.file.attribute.PosixFilePermissions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GradleToolsTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `build reports success and then the failure with its error, sync and source folders`() =
    ChatTurns(dir).use { chat ->
      chat.file("settings.gradle.kts", "include(\":app\")\n")
      chat.file("app/build.gradle.kts", "plugins { kotlin(\"jvm\") }\n")
      // The returned path is written into the script's error line, so the error names this file.
      val main = chat.file("app/src/main/kotlin/Main.kt", "fun main() = printx()\n")
      // The wrapper prints a build; its second run fails on a compiler error.
      Path.of(chat.file("gradlew", """
        |#!/bin/sh
        |echo "> Task :app:compileKotlin"
        |echo x >> "${'$'}0.runs"
        |if [ ${'$'}(wc -l < "${'$'}0.runs") -eq 2 ]; then
        |  echo "e: file://$main:1:14 Unresolved reference 'printx'."
        |  echo "BUILD FAILED in 1s"; exit 1
        |fi
        |echo "BUILD SUCCESSFUL in 1s"
        |""".trimMargin()))
        .setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x"))
      // Both calls use the same string; only the script's run count makes their outcomes differ.
      val build = """TOOL gradle_build {"commandLine": ":app:build"}"""
      val responses = chat.turn(
        setOf(ToolSetId.BUILD_PROJECT, ToolSetId.SYNC_PROJECT, ToolSetId.GRADLE_STRUCTURE),
        build,
        build,
        "TOOL gradle_sync {}",
        """TOOL get_source_folders_for_artifact {"subproject_path": ":app", "artifact_name": "main"}""",
        "Done",
      ).trajectory.steps.filterIsInstance<ToolCallStep>().map { it.response }

      assertEquals(ToolExecutionStatus.OK, responses[0].executionStatus)
      assertEquals(ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS, responses[1].executionStatus)
      assertTrue("Main.kt:1:14: Unresolved reference 'printx'." in responses[1].message)
      assertTrue("Sync finished successfully." in responses[2].message)
      // The main artifact's Kotlin folder is reported under the chat root.
      assertTrue("${chat.root}/app/src/main/kotlin" in responses[3].message)
    }
}

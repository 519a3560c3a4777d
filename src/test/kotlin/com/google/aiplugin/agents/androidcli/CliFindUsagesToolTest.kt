/*
 * Writes one Kotlin file that declares greet and another that calls it twice, opens the folder as
 * a project, and runs CliFindUsagesTool for greet. It checks the line numbers and line text of the
 * usages in Main.kt.
 */
package com.google.aiplugin.agents.androidcli

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CliFindUsagesToolTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `the CLI find usages lists each usage of a function once with its file and line`() {
    Files.writeString(dir.resolve("Greeter.kt"), "package a\n\nfun greet(name: String) = \"Hi \$name\"\n")
    Files.writeString(dir.resolve("Main.kt"), "package a\n\nfun main() {\n  println(greet(\"Bo\"))\n  greet(\"Al\")\n}\n")
    val project = ProjectManager.getInstance().open(dir)
    try {
      val usages = CliFindUsagesTool(project, CliFindUsagesArgs("greet")).run()
      // The filter drops hits outside Main.kt, and sorting makes the check independent of result
      // order.
      assertEquals(listOf(4, 5), usages.filter { it.file.endsWith("Main.kt") }.map { it.line }.sorted())
      assertEquals("println(greet(\"Bo\"))", usages.single { it.line == 4 }.text.trim())
    } finally {
      // Runs in finally so that the project is disposed even when an assertion fails.
      Disposer.dispose(project)
    }
  }
}

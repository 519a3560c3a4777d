/*
 * Runs list_files and grep end to end: each check writes files under a ChatTurns project, makes
 * one tool call through ChatTurns.call and reads the response of the single ToolCallStep.
 * ChatTurns.call scripts a reply that names the tool and then "Done". The chat is built lazily, so
 * the TempDir is already injected when ChatTurns opens the project, and tearDown closes it after
 * every test.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SearchToolsTest {
  @TempDir lateinit var dir: Path
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  /**
   * Builds the path from chat.root so the tool gets an absolute path inside the project;
   * list("app") sends "<root>/app".
   */
  private fun list(dir: String) =
    chat.call(ToolSetId.LIST_FILES, "list_files", """{"absolutePath": "${chat.root}/$dir"}""")
      .response

  @Test
  fun `list_files lists a directory's children, directories with a slash`() {
    chat.file("app/src/Main.kt", "fun main() {}\n")
    chat.file("app/build.gradle", "")
    // Only direct children are listed, so Main.kt under src does not appear, and the directory src
    // carries a trailing slash.
    assertEquals(setOf("src/", "build.gradle"), list("app").message.lines().toSet())
    assertEquals(ToolExecutionStatus.ERR_FILE_NOT_FOUND, list("none").executionStatus)
  }

  @Test
  fun `grep finds lines with context, filters file names, and takes a bad pattern literally`() {
    chat.file("src/A.kt", "package a\nfun alpha() = 1\nval x = alpha()\n")
    chat.file("src/B.java", "class B { int alpha; }\n")
    chat.file(".hidden/C.kt", "fun alpha() = 2\n")
    fun grep(args: String) = chat.call(ToolSetId.GREP, "grep", args).response.message

    val all = grep("""{"pattern": "alpha\\(", "before": 1}""")
    assertTrue(all.contains("line 2: package a\n  fun alpha() = 1"), all)
    assertTrue(all.contains("line 3:"), all)
    // B.java has alpha without a parenthesis, and C.kt lies in a dot-folder, which the search
    // leaves out.
    assertFalse(all.contains("C.kt") || all.contains("B.java"), all)
    val kotlinOnly = grep("""{"pattern": "alpha", "fileFilter": "*.kt"}""")
    assertTrue(kotlinOnly.contains("A.kt") && !kotlinOnly.contains("B.java"), kotlinOnly)
    // "alpha(" is not a valid regex; the tool is expected to search for it as plain text instead
    // of failing.
    assertTrue(grep("""{"pattern": "alpha("}""").contains("A.kt"))
    assertEquals("No matches found", grep("""{"pattern": "omega"}"""))
  }

  @Test
  fun `grep's double-star file filter also takes files with no folder before them`() {
    chat.file("A.kt", "val alpha = 1\n")
    val found = chat.call(ToolSetId.GREP, "grep", """{"pattern": "alpha", "fileFilter": "**/*.kt"}""")
    assertTrue(found.response.message.contains("A.kt"), found.response.message)
  }

  @Test
  fun `grep and list_files leave out what an aiexclude file names`() {
    chat.file("src/A.kt", "val token = 1\n")
    chat.file("src/secret/Key.kt", "val token = 2\n")
    // The .aiexclude in src names secret/ relative to its own folder, so src/secret is hidden from
    // both grep and list_files.
    chat.file("src/.aiexclude", "secret/\n")

    val found = chat.call(ToolSetId.GREP, "grep", """{"pattern": "token"}""").response.message
    assertTrue(found.contains("A.kt") && !found.contains("Key.kt"), found)
    val listed = list("src").message
    assertTrue(listed.lines().let { "A.kt" in it && "secret/" !in it }, listed)
  }
}

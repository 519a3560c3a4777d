/*
 * Runs code_search and find_files over one project holding a main and a test Kotlin class, a Java
 * file, and a secret folder with its own .aiexclude. code_search takes a JSON array of terms,
 * while find_files takes a name query or a glob with an optional directory. Both tools must leave
 * out the secret folder.
 */
package com.google.aiplugin.rag.bm25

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

class Bm25ToolsTest {
  @TempDir lateinit var dir: Path
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  @Test
  fun `code_search finds the files holding the terms, find_files matches names and globs`() {
    // Both in one test: the index is scanned at most every few seconds, so all files come first.
    chat.file("app/src/main/kotlin/LoginActivity.kt", "class LoginActivity {\n  fun chargeCreditCard() = 1\n}\n")
    chat.file("app/src/test/kotlin/LoginActivityTest.kt", "class LoginActivityTest\n")
    chat.file("lib/Other.java", "class Other {}\n")
    // An empty .aiexclude hides its whole folder, so LoginActivitySecret.kt must not show up
    // although it matches both the term and the name.
    chat.file("secret/.aiexclude", "")
    chat.file("secret/LoginActivitySecret.kt", "fun chargeCreditCard() = 2\n")
    fun search(terms: String) = chat.call(ToolSetId.CODE_SEARCH, "code_search", """{"terms": $terms}""").response
    val found = search("""["chargeCreditCard"]""").message
    assertTrue(found.contains("LoginActivity.kt") && !found.contains("Other.java"), found)
    assertFalse(found.contains("secret"), found)
    // An empty terms array is rejected as a malformed call.
    assertEquals(ToolExecutionStatus.MALFORMATTED_TOOL_CALL, search("[]").executionStatus)
    fun find(args: String) = chat.call(ToolSetId.FIND_FILES, "find_files", args).response.message

    // A name query also matches longer names, so LoginActivityTest.kt is found as well as
    // LoginActivity.kt.
    val byName = find("""{"query": "LoginActivity"}""")
    assertTrue(byName.contains("LoginActivity.kt") && byName.contains("LoginActivityTest.kt"), byName)
    assertFalse(byName.contains("secret"), byName)
    assertEquals("No files found", find("""{"query": "Nowhere"}"""))
    // The directory, relative to the project root, limits the glob to app/src/main and so leaves
    // out the test source set.
    val inMain = find("""{"query": "*.kt", "directory": "app/src/main"}""")
    assertTrue(inMain.contains("LoginActivity.kt") && !inMain.contains("LoginActivityTest.kt"), inMain)
    assertFalse(inMain.contains("Other.java"), inMain)
  }
}

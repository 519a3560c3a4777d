/*
 * Checks find_declaration and find_usages on a two-file Kotlin package, where Greeter.kt declares
 * greet and Main.kt calls it. Each lookup is one ChatTurns.call with a symbol argument, and the
 * test reads back the text of the reply, including the exact message for an unknown name.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.datamodel.tools.ToolSetId
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SymbolToolsTest {
  @TempDir lateinit var dir: Path
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  @Test
  fun `find_declaration and find_usages locate a Kotlin function by name`() {
    // The escaped dollar puts a string template into the file on disk instead of interpolating
    // name in the test.
    chat.file("src/a/Greeter.kt", "package a\n\nfun greet(name: String) = \"Hi \$name\"\n")
    chat.file("src/a/Main.kt", "package a\n\nfun main() {\n  println(greet(\"Bo\"))\n}\n")

    fun find(tool: ToolSetId, name: String, symbol: String) =
      chat.call(tool, name, """{"symbol": "$symbol"}""").response.message

    val declaration = find(ToolSetId.FIND_DECLARATION, "find_declaration", "greet")
    assertTrue(declaration.contains("Greeter.kt") && declaration.contains("fun greet"), declaration)
    val usages = find(ToolSetId.FIND_USAGE, "find_usages", "greet")
    // The usage result must give the calling file and the line that holds the call.
    assertTrue(usages.contains("Main.kt") && usages.contains("println(greet"), usages)
    val missing = find(ToolSetId.FIND_DECLARATION, "find_declaration", "nowhere")
    assertEquals("symbol nowhere not found", missing)
  }
}

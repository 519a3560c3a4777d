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
    chat.file("src/main/kotlin/a/Greeter.kt", "package a\n\nfun greet(name: String) = \"Hi \$name\"\n")
    chat.file("src/main/kotlin/a/Main.kt", "package a\n\nfun main() {\n  println(greet(\"Bo\"))\n}\n")

    val declaration = chat.call(ToolSetId.FIND_DECLARATION, "find_declaration", """{"symbol": "greet"}""").response.message
    assertTrue(declaration.contains("Greeter.kt") && declaration.contains("fun greet"), declaration)
    val usages = chat.call(ToolSetId.FIND_USAGE, "find_usages", """{"symbol": "greet"}""").response.message
    assertTrue(usages.contains("Main.kt") && usages.contains("println(greet"), usages)
    assertEquals("symbol nowhere not found",
      chat.call(ToolSetId.FIND_DECLARATION, "find_declaration", """{"symbol": "nowhere"}""").response.message)
  }
}

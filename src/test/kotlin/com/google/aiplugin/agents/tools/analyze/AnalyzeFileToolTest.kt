/*
 * Runs analyze_file through ChatTurns on a broken Kotlin file, a clean one and a path that was
 * never written, and checks the status and message of each.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AnalyzeFileToolTest {
  @TempDir lateinit var dir: Path
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  @Test
  fun `analyze_file reports the errors of a file with their lines, and a missing file`() {
    // The third line of A.kt ends with a stray closing brace, which is the error the report must
    // name.
    val broken = chat.file("src/A.kt", "package a\n\nfun a() = 1 }\n")
    fun analyze(p: String) =
      chat.call(ToolSetId.ANALYZE_FILE, "analyze_file", """{"absolutePath": "$p"}""").response

    val found = analyze(broken)
    assertEquals(ToolExecutionStatus.OK, found.executionStatus, found.message)
    // The message must carry the parse error and its line, 3.
    assertTrue(found.message.contains("Unexpected '}'") && found.message.contains("3"), found.message)
    // A file with no problems gets exactly this message.
    assertEquals("No issues found.", analyze(chat.file("src/C.kt", "fun c() = 1\n")).message)
    // Nothing is ever written at this path.
    val missing = analyze("${chat.root}/B.kt")
    assertEquals(ToolExecutionStatus.ERR_FILE_NOT_FOUND, missing.executionStatus)
  }
}

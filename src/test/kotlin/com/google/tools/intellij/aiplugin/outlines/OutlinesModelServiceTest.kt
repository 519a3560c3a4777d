/*
 * Checks that OutlinesModelService.generateOutlines turns a model reply into outlines. The reply
 * is the file with comments added above some lines, and each added comment becomes one outline
 * entry.
 */
package com.google.tools.intellij.aiplugin.outlines

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.conversations.script
import com.android.studio.ml.FileContext
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OutlinesModelServiceTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `the outlines are the comments the model adds above the file's lines`() =
    ChatTurns(dir).use { chat ->
      val main = chat.file("Main.kt", "fun main() {\n  println(\"Hi\")\n}\n")
      // The scripted reply is the file inside a kotlin fence, with two comment lines inserted.
      // Each \\n in the string stands for a newline in the reply.
      chat.script("PLAIN ```kotlin\\n// The entry point.\\nfun main() {\\n  // Greets.\\n  println(\"Hi\")\\n}\\n```")
      val file = LocalFileSystem.getInstance().findFileByPath(main)!!
      val data = runBlocking { OutlinesModelService.generateOutlines(chat.project, FileContext(file)) }

      assertEquals(OutlinesData.Status.UP_TO_DATE, data.status)
      assertEquals(listOf(1 to "The entry point.", 2 to "Greets."),
        data.outlines.map { it.lineNumber to it.comment })
    }
}

/*
 * Opens one file in an editor and has the agent read another. Then, while the agent's ask_user
 * call waits for an answer, both files are edited on disk. The first IDE context step must name
 * the open file as the active document. The last one must list both changes, with a line diff for
 * the read file. A later turn must still report the edit of the open file.
 */
package com.android.studio.ml.bot.context

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.impl.tools.AskUserRequest
import com.google.studiobot.agentsdk.trajectory.IdeContextStepImpl
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The user's edits between two queries reach the model as the IDE context of the next query. */
class IdeHistoryServiceTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `an edit of an open file or one the agent read is sent with the next query`() {
    ChatTurns(dir).use { chat ->
      val path = chat.file("src/Main.kt", "fun main() {\n  println(\"hi\")\n}\n")
      val file = LocalFileSystem.getInstance().findFileByPath(path)!!
      // The file is opened without focus, and the first context step must report it as the active
      // document.
      FileEditorManager.getInstance(chat.project).openFile(file, false)
      val read = chat.file("src/Read.kt", "val a = 1\n")
      // The answer callback rewrites both files before answering ask_user, so the edits fall
      // inside the turn and must show up in the context of the next query.
      val steps =
        chat.turn(
          setOf(ToolSetId.ASK_USER, ToolSetId.READ_FILE),
          """TOOL read_file {"absolutePath": "$read"}""",
          """TOOL ask_user {"question": "Go on?", "answer_type": "single_choice", "options": ["yes"]}""",
          "Asked.",
          "Seen.",
          queries = listOf("First", "Second"),
          answer = {
            Files.writeString(Path.of(path), "fun main() {\n  println(\"bye\")\n}\n")
            Files.writeString(Path.of(read), "val a = 2\n")
            (it as AskUserRequest).sendUserRequestResult(listOf("yes"))
          },
        ).trajectory.steps

      val contexts = steps.filterIsInstance<IdeContextStepImpl>()
      assertTrue(contexts.first().text.contains("Active document: $path"), contexts.first().text)
      val change = contexts.last().text
      // The open file's change must include its new text.
      assertTrue(change.contains("- Changed src/Main.kt") && change.contains("bye"), change)
      // A file the agent read counts as the user's too, with its diff.
      assertTrue(change.contains("- Changed src/Read.kt:\n-val a = 1\n+val a = 2"), change)
      // A new conversation is told of the recent edits too.
      val next = chat.turn(emptySet(), "Done.").trajectory.steps.filterIsInstance<IdeContextStepImpl>()
      assertTrue(next.first().text.contains("- Changed src/Main.kt"), next.first().text)
    }
  }
}

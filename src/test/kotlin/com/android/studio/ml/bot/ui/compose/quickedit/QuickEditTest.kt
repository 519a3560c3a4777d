/*
 * Runs a quick edit on a selection in a real editor. A scripted write_file call replaces the whole
 * of Greeter.kt, and QuickEditController exposes the touched file and its original text through
 * its changes drawer. forceStop afterwards is expected to put the file back and run the onClose
 * callback. The query is set and submitted on the Swing event thread, while the test polls the
 * controller's state flows from its own thread.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.conversations.awaitValue
import com.google.studiobot.agentsdk.conversations.script
import com.google.studiobot.controller.ModelSetManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Quick edit on a selection: the agent's write shows as a pending change that Undo rolls back. */
class QuickEditTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `the agent's edit is shown with its diff and undo restores the file`() =
    ChatTurns(dir).use { turns ->
      val before = "fun greet(name: String) = \"Hi \" + name\n"
      // The original text, with a trailing newline; it is compared against both the drawer's
      // original text and the file after forceStop.
      val path = turns.file("Greeter.kt", before)
      // The user's remembered decision: the agent may write the project's files.
      turns.file(
        ".idea/agentPermissions.json",
        """{"project.files.write": {"type": "$PERMISSIONS.SimplePermissionState",
          |"decision": {"type": "$PERMISSIONS.PermissionDecision.Approved"}}}""".trimMargin(),
      )
      // The expected new content has no trailing newline. \$name stays a literal dollar sign, so
      // the file holds a string template.
      val after = "fun greet(name: String) = \"Hello, \$name!\""
      // Escapes the double quotes so the text fits inside the JSON string of the tool arguments.
      val text = after.replace("\"", "\\\"")
      turns.script("TOOL write_file {\"absolutePath\": \"$path\", \"text\": \"$text\"}", "Done")
      val file = LocalFileSystem.getInstance().findFileByPath(path)!!
      val document = FileDocumentManager.getInstance().getDocument(file)!!
      val editor = Editor(document, turns.project, file)
      // Selects offsets 0 to 9, the nine characters "fun greet".
      editor.selectionModel.setSelection(0, 9)
      // Set by onClose and read at the end to check that stopping closed the quick edit.
      val closed = AtomicBoolean()
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      val controller =
        QuickEditController(
          turns.project, editor, scope, onClose = { closed.set(true) }, toolWindow = null,
          modelSetManager = ModelSetManager::getInstance,
        )
      // setQuery and submitQuery run together on the event thread, so the query is in the box when
      // it is submitted.
      SwingUtilities.invokeAndWait {
        controller.queryBoxController.setQuery("Use a string template")
        controller.submitQuery()
      }

      // awaitValue returns the first non-null value, which appears once the write has touched a
      // file.
      val change = awaitValue { controller.agentChangesDrawerState.touchedFilesWithDiffs.value }
      // takeIf turns false into null, so awaitValue keeps waiting until the task is marked
      // completed.
      awaitValue { controller.isTaskCompleted.value.takeIf { it } }
      assertEquals(after, Files.readString(Path.of(path)))
      assertEquals(before, change.originalText)
      // Exactly one touched file is expected: the path the script wrote.
      assertEquals(listOf(path), controller.agentChangesDrawerState.touchedFiles.value)

      // forceStop also runs on the event thread. Afterwards the file on disk must hold the
      // original text again and onClose must have run.
      SwingUtilities.invokeAndWait { controller.forceStop() }
      assertEquals(before, Files.readString(Path.of(path)))
      assertTrue(closed.get())
      scope.cancel()
    }

  private companion object {
    const val PERMISSIONS = "com.google.studiobot.agentsdk.permissions"
  }
}

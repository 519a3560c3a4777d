/*
 * Tests write_file and delete_file, both of which wait for a permission decision. decide turns a
 * PermissionDecision into the answer callback that ChatTurns calls once for each user request. The
 * last test edits and saves the file through the IDE document layer while the write waits for
 * approval, to show that the tool won't overwrite changes made after the agent read the file.
 */
package com.google.aiplugin.agents.tools.write

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionDecision.Companion.APPROVED
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WriteFileToolTest {
  @TempDir lateinit var dir: Path
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  /**
   * Casts every request to PermissionRequestPayload, so it suits only turns whose requests are all
   * permission prompts.
   */
  private fun decide(decision: PermissionDecision): (UserRequest<*>) -> Unit = {
    (it as PermissionRequestPayload).sendUserRequestResult(decision)
  }

  @Test
  fun `write_file writes an approved file and drops a new file the user rejects`() {
    val path = "${chat.root}/src/New.kt"
    val args = """{"absolutePath": "$path", "text": "class New\n"}"""

    // Each call is a new turn with the same args, so repeated writes act on the same path one
    // after another.
    fun write(decision: PermissionDecision) =
      chat.call(ToolSetId.WRITE_FILE, "write_file", args, decide(decision))

    // The rejection comes first while the file does not exist yet: a denied new file must leave
    // nothing on disk.
    val rejected = write(PermissionDecision.DENIED)
    assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, rejected.response.executionStatus)
    assertFalse(File(path).exists())

    val written = write(PermissionDecision.APPROVED)
    assertEquals("file was written", written.response.message)
    assertEquals("class New\n", File(path).readText())
    // A third approved write with unchanged text reports that the content is already there, rather
    // than "file was written".
    assertEquals("file already contains the specified content",
      write(PermissionDecision.APPROVED).response.message)
    // The default answer ignores requests, so this call has to end with the IO status without
    // waiting on an approval.
    val noPath = chat.call(ToolSetId.WRITE_FILE, "write_file", """{"absolutePath": "", "text": "x"}""")
    assertEquals(ToolExecutionStatus.ERR_IO_EXCEPTION, noPath.response.executionStatus)
  }

  @Test
  fun `delete_file deletes an approved file and refuses directories and missing files`() {
    // chat.file returns the absolute path, which is passed to the tool as it is.
    val path = chat.file("src/Old.kt", "class Old\n")
    fun delete(p: String) =
      chat.call(ToolSetId.DELETE_FILE, "delete_file", """{"absolutePath": "$p"}""", decide(APPROVED))
        .response

    // A directory is refused with its own status, and the file inside it is left in place for the
    // next delete.
    assertEquals(
      ToolExecutionStatus.ERR_FILE_IS_DIRECTORY, delete("${chat.root}/src").executionStatus)
    assertEquals("file was deleted", delete(path).message)
    assertFalse(File(path).exists())
    // Deleting the same path again now finds nothing.
    assertEquals(ToolExecutionStatus.ERR_FILE_NOT_FOUND, delete(path).executionStatus)
  }

  @Test
  fun `write_file refuses to overwrite a file the user changed since the agent read it`() {
    val path = chat.file("src/A.kt", "val a = 1\n")
    // read_file runs first, so the agent has read the file before the write is proposed and the
    // later change can be seen.
    val steps = chat.turn(
      setOf(ToolSetId.READ_FILE, ToolSetId.WRITE_FILE),
      """TOOL read_file {"absolutePath": "$path"}""",
      """TOOL write_file {"absolutePath": "$path", "text": "val a = 2\n"}""",
      "Done",
    ) {
      // While the write waits for approval, the user edits and saves the file.
      val documents = FileDocumentManager.getInstance()
      // Both !! expect the IDE to find the file on disk and to give a document for it.
      val document = documents.getDocument(LocalFileSystem.getInstance().findFileByPath(path)!!)!!
      // Document changes must run inside a write command action; saveDocument then puts "val a =
      // 5" on disk before approval.
      WriteCommandAction.runWriteCommandAction(chat.project) { document.setText("val a = 5\n") }
      documents.saveDocument(document)
      // Approval goes out only after the save, so the write meets the changed file.
      decide(PermissionDecision.APPROVED)(it)
    }.trajectory.steps

    val write = steps.filterIsInstance<ToolCallStep>().single { it.toolName == "write_file" }
    assertEquals(
      ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE, write.response.executionStatus)
    // The file still holds the user's text, so the agent's text was never written.
    assertEquals("val a = 5\n", File(path).readText())
  }
}

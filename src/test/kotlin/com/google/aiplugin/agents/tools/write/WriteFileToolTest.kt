package com.google.aiplugin.agents.tools.write

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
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

  private fun decide(decision: PermissionDecision): (UserRequest<*>) -> Unit = {
    (it as PermissionRequestPayload).sendUserRequestResult(decision)
  }

  @Test
  fun `write_file writes an approved file and drops a new file the user rejects`() {
    val path = "${chat.root}/src/New.kt"
    val args = """{"absolutePath": "$path", "text": "class New\n"}"""

    val rejected = chat.call(ToolSetId.WRITE_FILE, "write_file", args, decide(PermissionDecision.DENIED))
    assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, rejected.response.executionStatus)
    assertFalse(File(path).exists())

    val written = chat.call(ToolSetId.WRITE_FILE, "write_file", args, decide(PermissionDecision.APPROVED))
    assertEquals("file was written", written.response.message)
    assertEquals("class New\n", File(path).readText())
    assertEquals("file already contains the specified content",
      chat.call(ToolSetId.WRITE_FILE, "write_file", args, decide(PermissionDecision.APPROVED)).response.message)
  }

  @Test
  fun `delete_file deletes an approved file and refuses directories and missing files`() {
    val path = chat.file("src/Old.kt", "class Old\n")
    fun delete(p: String) =
      chat.call(ToolSetId.DELETE_FILE, "delete_file", """{"absolutePath": "$p"}""", decide(PermissionDecision.APPROVED)).response

    assertEquals(ToolExecutionStatus.ERR_FILE_IS_DIRECTORY, delete("${chat.root}/src").executionStatus)
    assertEquals("file was deleted", delete(path).message)
    assertFalse(File(path).exists())
    assertEquals(ToolExecutionStatus.ERR_FILE_NOT_FOUND, delete(path).executionStatus)
  }
}

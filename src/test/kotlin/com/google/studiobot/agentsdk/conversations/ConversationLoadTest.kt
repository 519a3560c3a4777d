/*
 * Checks that conversations survive a reopened project. A turn runs in ChatTurns, and then reload
 * disposes the project, opens the same root again and inspects the conversation as it is loaded
 * from disk. One test checks that file tool payloads are restored; the other writes invalid JSON
 * beside the saved steps and expects a placeholder log step instead of the content.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.aiplugin.agents.tools.read.ReadFilePayload
import com.google.aiplugin.agents.tools.write.WriteFileToolPayload
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConversationLoadTest {
  @TempDir lateinit var dir: Path
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  /** The conversation [id] as the project, opened again, loads it from disk. */
  private suspend fun reload(id: String, check: (ConversationState) -> Unit) {
    Disposer.dispose(chat.project)
    val reopened = ProjectManager.getInstance().open(chat.root)
    try {
      val manager = ConversationManager.getInstance(reopened)
      manager.conversationsState.first { it is ConversationsState.Loaded }
      check(manager.getConversation(id)!!.state.value)
    } finally {
      Disposer.dispose(reopened)
    }
  }

  @Test
  fun `file tool calls are saved and loaded again with their payloads`() = runBlocking {
    val path = chat.file("A.kt", "val a = 1\n")
    val end = chat.turn(
      setOf(ToolSetId.READ_FILE, ToolSetId.WRITE_FILE),
      """TOOL read_file {"absolutePath": "$path"} ;; TOOL write_file {"absolutePath": "$path", "text": "val a = 2\n"}""",
      "Done",
    ) { (it as PermissionRequestPayload).sendUserRequestResult(PermissionDecision.APPROVED) }

    reload(end.metadata.id) { loaded ->
      val calls = loaded.trajectory.steps.filterIsInstance<ToolCallStep>()
      assertEquals(listOf("read_file", "write_file"), calls.map { it.toolName })
      // Payloads come back typed: the read as ReadFilePayload, and the write with its text
      // argument.
      assertInstanceOf(ReadFilePayload::class.java, calls[0].payload)
      assertEquals("val a = 2\n", (calls[1].payload as WriteFileToolPayload).args.text)
    }
  }

  @Test
  fun `a saved conversation that fails to load shows its placeholder`() = runBlocking {
    val id = chat.turn(emptySet(), "Hello.").metadata.id
    // The project is closed before its saved files are changed, so the reload reads what the test
    // writes.
    Disposer.dispose(chat.project)
    // Beside each steps.jsonl under the system folder, writes an in_progress_steps.json holding
    // invalid JSON.
    Files.walk(dir.resolve("system")).use { paths -> paths.filter { it.name == "steps.jsonl" }.toList() }
      .forEach { Files.writeString(it.resolveSibling("in_progress_steps.json"), "[{not json") }

    reload(id) { loaded ->
      val log = loaded.trajectory.steps.single() as UserLogStep
      // The content that fails to load is replaced by a single user log step whose text starts
      // with the failure message.
      assertTrue(log.text.startsWith("Failed to load the conversation content from disk"), log.text)
    }
  }
}

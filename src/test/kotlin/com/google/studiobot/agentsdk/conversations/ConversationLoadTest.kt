package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConversationLoadTest {
  @TempDir lateinit var dir: Path
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  @Test
  fun `a saved conversation that fails to load shows its placeholder`() = runBlocking {
    val id = chat.turn(emptySet(), "Hello.").metadata.id
    Disposer.dispose(chat.project)
    Files.walk(dir.resolve("system")).use { paths -> paths.filter { it.name == "steps.jsonl" }.toList() }
      .forEach { Files.writeString(it.resolveSibling("in_progress_steps.json"), "[{not json") }

    val reopened = ProjectManager.getInstance().open(chat.root)
    try {
      val manager = ConversationManager.getInstance(reopened)
      manager.conversationsState.first { it is ConversationsState.Loaded }
      val steps = manager.getConversation(id)!!.state.value.trajectory.steps
      val log = steps.single() as UserLogStep
      assertTrue(log.text.startsWith("Failed to load the conversation content from disk"), log.text)
    } finally {
      Disposer.dispose(reopened)
    }
  }
}

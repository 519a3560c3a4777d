/*
 * Sends slash commands through ChatTurns and inspects the trajectory. /about must log a line
 * naming the model file, with no model reply. /export, /save and /load must write and read files,
 * each reporting in a user log step.
 */
package com.android.studio.ml.bot.commands

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Slash commands typed into the chat are answered by the registered provider, not the model. */
class BuiltinSlashCommandProviderTest {
  @TempDir lateinit var dir: Path
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  @Test
  fun `about answers in the chat without asking the model`() {
    // "unused" is queued only to satisfy turn. No model reply may appear in the steps.
    val steps = chat.turn(emptySet(), "unused", queries = listOf("/about")).trajectory.steps

    val log = steps.filterIsInstance<UserLogStep>().single()
    assertTrue(log.text.contains("Model: replies.txt"), log.text)
    assertTrue(steps.none { it is ModelResponseStep })
  }

  @Test
  fun `export writes the conversation and save then load imports it`() {
    val md = dir.resolve("out.md")
    val json = dir.resolve("conv.json")
    val steps = chat.turn(
      emptySet(), *Array(2) { "PLAIN Hello there." },
      queries = listOf("Hi", "/export $md", "/save $json", "/load $json", "/load ${dir.resolve("none.json")}"),
    ).trajectory.steps
    // The last query loads a path that was never written, so its log must start with "File not
    // found".
    val logs = steps.filterIsInstance<UserLogStep>().map { it.text }
    assertTrue(md.toFile().readText().contains("Hello there."))
    assertTrue(logs[1].startsWith("Exported thread to"), logs[1])
    assertTrue(logs[2].startsWith("Imported thread"), logs[2])
    assertTrue(logs[3].startsWith("File not found"), logs[3])
  }
}

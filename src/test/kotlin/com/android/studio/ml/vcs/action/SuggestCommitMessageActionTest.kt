/*
 * Builds a git repository with one commit and a further staged edit, then runs the
 * suggest-commit-message action with one GitCommitWorkflow passed as both the commit workflow UI
 * and its handler. It then waits for the message field to be filled. The message must quote the
 * staged diff line and the earlier commit's subject.
 */
package com.android.studio.ml.vcs.action

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.conversations.awaitValue
import com.google.studiobot.agentsdk.conversations.git
import com.google.studiobot.agentsdk.conversations.perform
import com.google.studiobot.agentsdk.conversations.script
import com.intellij.openapi.vcs.VcsDataKeys
import git4idea.commit.GitCommitWorkflow
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SuggestCommitMessageActionTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `the commit message comes from the staged diff and the project's log`() =
    ChatTurns(dir).use { chat ->
      chat.file("Main.kt", "fun main() = println(\"Hello\")\n")
      chat.git("init", "-q")
      chat.git("add", "-A")
      // This commit's subject is the log entry the message must include.
      chat.git("commit", "-qm", "Start the greeter")
      chat.file("Main.kt", "fun main() = println(\"Hello, world\")\n")
      chat.git("add", "-A")
      // With no reply script, the model stand-in quotes the request it got.
      chat.script()
      val commit = GitCommitWorkflow(chat.project)
      chat.perform(
        "StudioBot.SuggestCommitMessage",
        data = mapOf(VcsDataKeys.COMMIT_WORKFLOW_UI.name to commit,
          VcsDataKeys.COMMIT_WORKFLOW_HANDLER.name to commit),
      )
      // takeIf gives null until the text ends with a double quote, so awaitValue keeps waiting
      // until then.
      val message = awaitValue { commit.commitMessageUi.text.takeIf { it.endsWith("\"") } }
      assertTrue("+fun main() = println(\"Hello, world\")" in message, message)
      assertTrue("Start the greeter" in message, message)
    }
}

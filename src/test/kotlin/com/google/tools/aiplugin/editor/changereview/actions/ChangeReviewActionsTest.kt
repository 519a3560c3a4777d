/*
 * Drives the pending-changes review end to end in a temporary git project, with every model reply
 * scripted. The review's session is awaited until complete, and the numbered review file it writes
 * is checked. The fix action then runs on the review's single suggestion, and its file-write
 * permission request is found and approved. The test ends when the suggestion's fix state reaches
 * COMPLETED and the file holds the scripted text.
 */
package com.google.tools.aiplugin.editor.changereview.actions

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.conversations.awaitValue
import com.google.studiobot.agentsdk.conversations.git
import com.google.studiobot.agentsdk.conversations.perform
import com.google.studiobot.agentsdk.conversations.script
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSessionManager
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.vcs.VcsDataKeys
import git4idea.commit.GitCommitWorkflow
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChangeReviewActionsTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `the review of pending changes lists its themes and applies the chosen fix`() =
    ChatTurns(dir).use { chat ->
      val main = chat.file("Main.kt", "fun main() {\n  println(\"Hello\")\n}\n")
      // Committing the first version makes the later edit of Main.kt the only pending change.
      chat.git("init", "-q")
      chat.git("add", "-A")
      chat.git("commit", "-qm", "Start")
      val commitUi = mapOf(VcsDataKeys.COMMIT_WORKFLOW_UI.name to GitCommitWorkflow(chat.project))
      // Right after the commit the working tree matches it, and the review action returns false.
      assertFalse(chat.perform("StudioBot.ReviewPendingChanges", data = commitUi))

      chat.file("Main.kt", "fun main() {\n  println(\"Hello, world\")\n}\n")
      // The replies are used in order: a summary, one LOW theme over chunk C1, then that theme's
      // text, diff and suggestion, where ";;" joins several tool calls in one reply.
      chat.script(
        "The greeting now addresses the world.",
        "Received.",
        """TOOL generate_review_text {"text": "Widens the greeting."}""",
        "Summary written.",
        """TOOL structured_theme {"title": "Wider greeting", "importance": "LOW", "chunk_ids": ["C1"]}""",
        "Themes written.",
        """TOOL generate_review_text {"text": "Names the world."} ;; """ +
          """TOOL generate_review_diff {"chunk_id": "C1"} ;; TOOL generate_review_suggestion """ +
          """{"description": "Hard-coded text.", "fix_prompt": "Put the greeting in a constant."}""",
        "Theme written.",
      )
      // A review of an earlier start is kept: the new one takes the next number.
      val earlier = dir.resolve("system/change-reviews/review-1.md")
      Files.createDirectories(earlier.parent)
      Files.writeString(earlier, "Earlier")
      val pending = mapOf(VcsDataKeys.COMMIT_WORKFLOW_UI.name to GitCommitWorkflow(chat.project))
      chat.perform("StudioBot.ReviewPendingChanges", data = pending)
      val manager = ChangeReviewSessionManager.getInstance(chat.project)
      // The test waits for exactly one session that has reached COMPLETE before it reads the
      // themes.
      val review = awaitValue {
        manager.sessions.singleOrNull()
          ?.takeIf { it.generationProgress == ReviewGenerationProgress.COMPLETE }
      }
      // The !! and single() fail the test if the data is missing or more than one theme was made.
      val theme = review.changeReviewData!!.themes.single()
      // The new review must appear beside the kept one as review-2.md, and the kept file must
      // still read "Earlier".
      val written = awaitValue { earlier.resolveSibling("review-2.md").takeIf(Files::exists) }
      assertTrue("Wider greeting" in Files.readString(written))
      assertEquals("Earlier", Files.readString(earlier))
      assertEquals("Wider greeting", theme.title)

      // The fix agent's scripted reply is one write_file call that replaces the whole text of
      // Main.kt.
      chat.script("""TOOL write_file {"absolutePath": "$main", "text": "const val GREETING = 1\n"}""")
      chat.perform("StudioBot.ApplyReviewFixes")
      // The fix agent asks to write the file: the user approves.
      val request = awaitValue {
        // Every loaded conversation is searched, and the first pending permission request found in
        // any of them is used.
        val conversations = ConversationManager.getInstance(chat.project).conversationsState.value
        (conversations as? ConversationsState.Loaded)?.conversations?.firstNotNullOfOrNull {
          runBlocking { ConversationManager.getInstance(chat.project).getConversation(it.id) }
            ?.state?.value?.userRequests?.values?.filterIsInstance<PermissionRequestPayload>()
            ?.firstOrNull()
        }
      }
      // Approving lets the scripted write_file call go ahead.
      request.sendUserRequestResult(PermissionDecision.APPROVED)
      val suggestion =
        theme.elements.filterIsInstance<ChangeReviewData.ThemeSnippetSuggestionElement>().single()
      // Fix states are keyed by the suggestion element's id, and the wait ends only at COMPLETED.
      awaitValue { review.fixStates.value[suggestion.id]?.takeIf { it == FixState.COMPLETED } }
      assertEquals("const val GREETING = 1\n", Files.readString(Path.of(main)))
    }
}

/*
 * Runs the conversation actions end to end. It saves two conversations, opens the StudioBot tool
 * window and fires each action through ActionManager with a hand-built data context. It then polls
 * until the shown conversation, the editor tab or the storage folder reflects the effect. Actions
 * run on the Swing thread while the test thread waits, so state that changes later is checked with
 * await, not right after the call.
 */
package com.google.studiobot.container.trajectory

import com.google.aiplugin.agents.AgentNotificationService
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.conversations.ConversationStoragePathProvider
import com.google.studiobot.controller.ContextSharingSettingProvider
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.api.TrajectoryDataKeys
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Path
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The conversation actions registered in plugin.xml, on the tool window and an editor tab. */
class ConversationActionsTest {
  @TempDir lateinit var dir: Path
  private lateinit var turns: ChatTurns
  private lateinit var toolWindow: ToolWindow

  @BeforeEach
  fun setUp() {
    turns = ChatTurns(dir)
  }

  @AfterEach
  fun tearDown() {
    turns.close()
  }

  /**
   * Calls update before actionPerformed and fails if the action is disabled for this context; the
   * project key is always present, and the pairs passed in are added to it.
   */
  private fun perform(id: String, vararg data: Pair<String, Any>) =
    SwingUtilities.invokeAndWait {
      val values = mapOf(CommonDataKeys.PROJECT.name to turns.project) + data
      val event = AnActionEvent(DataContext { values[it] })
      val action = ActionManager.getInstance().getAction(id)!!
      action.update(event)
      assertTrue(event.presentation.isEnabled, "$id is enabled")
      action.actionPerformed(event)
    }

  /**
   * Polls every 50 ms for up to 30 seconds and throws with the description on timeout.
   */
  private fun await(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out waiting until $what" }
      Thread.sleep(50)
    }
  }

  private fun shown(id: String) =
    AgentNotificationService.getInstance(turns.project)!!.isVisible(id)

  @Test
  fun `new, next, previous, cycle, open in a tab and delete act on the saved conversations`() {
    val older = turns.turn(emptySet(), "One.").metadata.id
    val newer = turns.turn(emptySet(), "Two.").metadata.id
    // Set before the tool window opens, so the panel starts on the chat rather than the context
    // approval screen.
    ContextSharingSettingProvider.firstOrNull()!!.setShared()
    SwingUtilities.invokeAndWait {
      toolWindow = ToolWindowManager.getInstance(turns.project).getToolWindow("StudioBot")!!
    }
    val inToolWindow = PlatformDataKeys.TOOL_WINDOW.name to toolWindow

    perform("$ACTIONS.CreateNewConversationAction")
    await("a new conversation is listed") { turns.conversationIds().size == 3 }
    // The new conversation is the one id not seen before, so the order of conversationIds is not
    // relied on.
    val created = turns.conversationIds().first { it !in setOf(older, newer) }
    await("the new conversation is shown") { shown(created) }
    // From the new conversation, next shows newer, previous returns to it, and cycle then moves
    // back to newer.
    perform("$ACTIONS.MoveToNextConversationAction", inToolWindow)
    await("the next conversation is shown") { shown(newer) }
    perform("$ACTIONS.MoveToPreviousConversationAction", inToolWindow)
    await("the previous conversation is shown") { shown(created) }
    perform("$ACTIONS.CycleConversationsAction", inToolWindow)
    await("the cycle shows the other conversation") { shown(newer) }

    perform(
      "$ACTIONS.NewTrajectoryTabAction",
      TrajectoryDataKeys.OpenTab.CONVERSATION_ID_KEY.name to older,
    )
    // single asserts that exactly one trajectory editor is open: the one the action just opened.
    val tab = getAllTrajectoryFileEditors(turns.project).single()
    await("the tab shows its conversation") { tab.controller.isShowingConversation(older) }
    // A query from the tab runs, though the tab's file is no file of the project.
    tab.controller.handleEvent(TrajectoryEvent.SubmitQuery("Hi"))
    await("the tab's query is answered") {
      (tab.controller.uiState.value as TrajectoryUiState.Timeline).timelineState.timelineItems
        .filterIsInstance<TimelineItemUiState.ModelResponse>()
        .any { "Hi" in it.markdownUiState?.markdown.orEmpty() }
    }

    // Waiting for newer to be saved first means the delete check below proves a removal, not a
    // save that never happened.
    await("the conversation is saved") { newer in saved() }
    tab.controller.handleEvent(TrajectoryEvent.DeleteConversation(newer))
    await("the conversation is deleted") { newer !in turns.conversationIds() && newer !in saved() }
  }

  /**
   * Lists the folder of the first storage provider for the project; a null list, such as for a
   * missing folder, becomes an empty set.
   */
  private fun saved(): Set<String> =
    ConversationStoragePathProvider.EP_NAME.extensionList.first().getStoragePath(turns.project)
      .toFile().list().orEmpty().toSet()

  private companion object {
    const val ACTIONS = "com.google.studiobot.container.trajectory"
  }
}

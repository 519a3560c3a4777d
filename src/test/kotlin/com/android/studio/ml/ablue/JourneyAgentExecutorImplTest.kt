/*
 * Runs a one-action journey file through the single registered JourneyAgentExecutor and checks the
 * chat it opens. The queued model replies call run_journey, then adb_shell_input, then answer. The
 * test polls the new conversation, approving pending permission requests on each pass, until it is
 * ready with a model reply last. It then checks the first line of the user query, the order of the
 * tool calls and the last input StandInDevice received.
 */
package com.android.studio.ml.ablue

import com.android.adblib.StandInDevice
import com.android.studio.ml.journeys.run.JourneyAgentExecutor
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.conversations.awaitValue
import com.google.studiobot.agentsdk.conversations.script
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.controller.ContextSharingSettingProvider
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JourneyAgentExecutorImplTest {
  /**
   * Each test gets a fresh temporary directory as the chat's root.
   */
  @TempDir lateinit var dir: Path

  @Test
  fun `a journey runs its actions on the device in a chat of the tool window`() =
    ChatTurns(dir).use { chat ->
      chat.file("journeys/ok.xml", "<journey><actions><action>Tap OK</action></actions></journey>")
      val manager = ConversationManager.getInstance(chat.project)
      // A first chat, while the tool window comes up.
      chat.turn(emptySet(), "Ready.")
      val before = chat.conversationIds()
      ContextSharingSettingProvider.firstOrNull()!!.setShared()
      SwingUtilities.invokeAndWait {
        ToolWindowManager.getInstance(chat.project).getToolWindow("StudioBot")!!
      }
      // These replies are consumed in order: first the journey tool, then the tap with its
      // coordinates, then the closing text.
      chat.script(
        """TOOL run_journey {"journey_file": "journeys/ok.xml", "launch_app": false}""",
        """TOOL adb_shell_input {"command": "tap", "args": "180 400"}""",
        "The journey passed.",
      )
      val file = LocalFileSystem.getInstance().findFileByNioFile(chat.root.resolve("journeys/ok.xml"))
      // single() fails the test unless exactly one executor extension is registered.
      JourneyAgentExecutor.EP_NAME.extensionList.single()
        .execute(chat.project, chat.project.coroutineScope, listOf("Tap OK"), file, false)

      val state = awaitValue {
        val id = chat.conversationIds().firstOrNull { it !in before } ?: return@awaitValue null
        val s = runBlocking { manager.getConversation(id) }!!.state.value
        // Every pending permission request is approved on each poll, so the tool calls can go on
        // without a user.
        s.userRequests.values.filterIsInstance<PermissionRequestPayload>()
          .forEach { it.sendUserRequestResult(PermissionDecision.APPROVED) }
        s.takeIf {
          it.metadata.status == ConversationStatus.READY &&
            it.trajectory.steps.lastOrNull() is ModelResponseStep
        }
      }
      val steps = state.trajectory.steps
      assertEquals("Run the Journey defined in journeys/ok.xml.",
        steps.filterIsInstance<UserQueryStep>().single().text.lines().first())
      assertEquals(listOf("run_journey", "adb_shell_input"),
        steps.filterIsInstance<ToolCallStep>().map { it.toolName })
      // The script's tap arguments "180 400" must reach the device as "touchscreen 0 tap 180 400".
      assertEquals("touchscreen 0 tap 180 400", StandInDevice.all.single().inputs.last())
    }
}

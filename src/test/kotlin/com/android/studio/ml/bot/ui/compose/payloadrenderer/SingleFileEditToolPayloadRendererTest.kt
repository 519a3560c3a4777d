/*
 * Drives one agent turn in which a scripted write_file call rewrites a project file. It then draws
 * the resulting tool-call card in an off-screen Compose scene and clicks through it. Data moves
 * from the script through TrajectoryUiController's timeline state to the finished ToolCall item,
 * which the controller's toolPresenterStore renders. The scene's semantics tree is then searched
 * for the file link, the "Edited" label and the diff button. The permission file is written before
 * the query is submitted, so the write finds the approved decision already on disk.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.conversations.awaitValue
import com.google.studiobot.agentsdk.conversations.script
import com.google.studiobot.controller.TrajectoryUiController
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Disposer
import java.awt.Frame
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The V2 chat's file-edit card, drawn by the registered renderer the timeline picks for it. */
class SingleFileEditToolPayloadRendererTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `an allowed write shows its file, which opens, and its diff`() =
    ChatTurns(dir).use { turns ->
      val path = turns.file("src/Greeter.kt", "class Greeter\n")
      // The user's remembered decision: the agent may write the project's files.
      turns.file(
        ".idea/agentPermissions.json",
        """{"project.files.write": {"type": "$PERMISSIONS.SimplePermissionState",
          |"decision": {"type": "$PERMISSIONS.PermissionDecision.Approved"}}}""".trimMargin(),
      )
      // The escaped \\n in the Kotlin source becomes a JSON \n, so the file's new text is "class
      // Hi" followed by a newline.
      val args = "{\"absolutePath\": \"$path\", \"text\": \"class Hi\\n\"}"
      // The first reply makes the model call write_file with these arguments; "Done" is the answer
      // after the call.
      turns.script("TOOL write_file $args", "Done")
      // With SupervisorJob, one failing child does not cancel the controller's other coroutines.
      // The scope is cancelled at the end.
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      val controller =
        TrajectoryUiController(
          turns.project, scope, "TOOL_WINDOW", contextSharingSettingProvider = null,
        )
      // Ties the controller's disposal to the chat's project.
      Disposer.register(turns.project, controller)
      // Null whenever the UI state is not a Timeline.
      fun timeline() = (controller.uiState.value as? TrajectoryUiState.Timeline)?.timelineState
      // Waits until the timeline has a selected conversation before the query is submitted into
      // it.
      awaitValue { timeline()?.selectedConversationId }
      controller.handleEvent(TrajectoryEvent.SubmitQuery("Rename the class"))
      // Waits for exactly one tool-call item in a final state. singleOrNull gives null while there
      // are none or several, so awaitValue keeps polling.
      val call = awaitValue {
        timeline()?.timelineItems?.filterIsInstance<TimelineItemUiState.ToolCall>()
          ?.singleOrNull()?.takeIf { it.status.isFinalState }
      }

      // A 500 by 200 pixel scene that composes only the card for this call.
      val scene = ImageComposeScene(500, 200) { controller.toolPresenterStore.Render(call) }
      // Each poll renders a frame first, so the semantics nodes reflect what has been composed so
      // far.
      val link =
        awaitValue { scene.render(); scene.nodes().firstOrNull { it.text == "src/Greeter.kt" } }
      assertTrue(scene.nodes().any { it.text == "Edited src/Greeter.kt" })
      link.click()
      val files = FileEditorManager.getInstance(turns.project)
      awaitValue { files.selectedFiles.singleOrNull { it.name == "Greeter.kt" } }
      // The diff opens in a visible window titled with the file's name. That window is disposed so
      // it does not outlive the test.
      scene.nodes().single { it.description == "Diff of the edit" }.click()
      awaitValue { Frame.getFrames().singleOrNull { it.title == "Greeter.kt" && it.isVisible } }
        .dispose()
      scene.close()
      scope.cancel()
    }

  /**
   * Uses merged semantics, so a clickable node carries the text of its merged children.
   */
  private fun ImageComposeScene.nodes(): List<SemanticsNode> =
    semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }

  /**
   * When a node has several text pieces, they are joined with the default ", " separator.
   */
  private val SemanticsNode.text: String?
    get() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

  private val SemanticsNode.description: String?
    get() = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()

  private fun SemanticsNode.click() {
    // Invokes the node's click handler directly. This throws if the node has no OnClick action or
    // its action lambda is null.
    config[SemanticsActions.OnClick].action!!()
  }

  private companion object {
    /**
     * Package prefix of the permission state classes named in the "type" fields of
     * agentPermissions.json.
     */
    const val PERMISSIONS = "com.google.studiobot.agentsdk.permissions"
  }
}

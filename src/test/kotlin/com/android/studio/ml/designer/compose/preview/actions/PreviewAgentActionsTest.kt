/*
 * Starts the Compose preview agents through their registered IDE actions and checks the
 * conversations they create. It also renders RoadmapPane with and without a saved plan. perform
 * builds an action event carrying the project and a file and runs the action on the Swing thread.
 * It then polls ConversationManager for the conversation id that did not exist before, until that
 * conversation's trajectory ends in a model response with READY status. A fresh ChatTurns is
 * opened before each test and closed after it.
 */
package com.android.studio.ml.designer.compose.preview.actions

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.RoadmapPane
import com.android.studio.ml.npa.tools.PlanTools
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Compose preview agents started from their registered actions, and the roadmap pane. */
class PreviewAgentActionsTest {
  @TempDir lateinit var dir: Path
  private lateinit var turns: ChatTurns

  @BeforeEach
  fun setUp() {
    turns = ChatTurns(dir)
  }

  @AfterEach
  fun tearDown() {
    turns.close()
  }

  /** Performs the action [id] on [path]; the steps of the conversation it starts, once ended. */
  private fun perform(id: String, path: String): List<Step> {
    val file = LocalFileSystem.getInstance().findFileByNioFile(Path.of(path))
    // The ids that exist before the action; the first id outside this set is taken as the
    // conversation the action started.
    val before = turns.conversationIds().toSet()
    SwingUtilities.invokeAndWait {
      val values =
        mapOf(
          CommonDataKeys.PROJECT.name to turns.project,
          CommonDataKeys.VIRTUAL_FILE.name to file,
        )
      // The data context serves only the project and the file, looked up by key name; any other
      // key gives null.
      val event = AnActionEvent(DataContext { values[it] })
      ActionManager.getInstance().getAction(id)!!.actionPerformed(event)
    }
    // Polls every 50 ms, for up to 30 seconds from here, then fails naming the action.
    val end = System.currentTimeMillis() + 30_000
    while (true) {
      check(System.currentTimeMillis() < end) { "Timed out waiting for the agent of $id" }
      val manager = ConversationManager.getInstance(turns.project)
      val state =
        turns.conversationIds().firstOrNull { it !in before }
          ?.let { runBlocking { manager.getConversation(it) } }?.state?.value
      val steps = state?.trajectory?.steps.orEmpty()
      val ready = state?.metadata?.status == ConversationStatus.READY
      // Both conditions must hold: the last step is a model response and the status is READY.
      // Either one alone keeps polling.
      if (steps.lastOrNull() is ModelResponseStep && ready) return steps
      Thread.sleep(50)
    }
  }

  /**
   * Names of the functions offered in the last function step of the trajectory; this throws if
   * there is none.
   */
  private fun List<Step>.tools() =
    filterIsInstance<FunctionStepImpl>().last().functions.map { it.name }

  @Test
  fun `preview and migration actions start their agents in a tab with the preview tools`() {
    // A first turn with no tools and the reply "Ready."
    turns.turn(emptySet(), "Ready.")
    // The model server of the last turn reads its script again for every request.
    Files.write(dir.resolve("replies.txt"), listOf("Done."))
    val kt =
      turns.file(
        "app/src/main/java/demo/Greeting.kt",
        "@Composable\nfun Greeting() {}\n\n@Preview\n@Composable\nfun GreetingPreview() {}\n\n" +
          "@Composable\ninternal fun Farewell() {}\n",
      )
    // The expected query names the two @Composable functions that lack @Preview, in file order,
    // and leaves out GreetingPreview.
    val previews = perform("designer.GenerateComposePreview", kt)
    assertEquals(
      "Write Compose previews for Greeting, Farewell in $kt.",
      previews.filterIsInstance<UserQueryStep>().single().text,
    )
    assertTrue(
      previews.tools().containsAll(listOf("compose_visual_comparison_judge", "resolve_resource")),
      "${previews.tools()}",
    )

    // A layout XML file is the input for the migration action.
    val layout = turns.file("app/src/main/res/layout/main.xml", "<LinearLayout/>\n")
    val migration = perform("designer.MigrateLayoutToCompose", layout)
    assertEquals(
      "Migrate the layout $layout to Jetpack Compose.",
      migration.filterIsInstance<UserQueryStep>().single().text,
    )
    assertTrue(
      migration.tools().containsAll(
        listOf("migrate_layout", "verify_batch_visual_parity", "generate_vector_drawable")
      ),
      "${migration.tools()}",
    )
  }

  @Test
  fun `the roadmap sidebar shows beside the conversation once its session has a plan`() {
    runBlocking {
      // Saves one plan step for the session id with-plan under dir/session. The pane is then
      // rendered for that id and for no-plan.
      PlanTools(turns.project, "with-plan", dir.resolve("session"))
        .savePlanSteps(listOf("""{"id": "1", "description": "Home"}"""))
    }
    // Renders RoadmapPane around a full-size box and returns the box's last measured width in
    // pixels.
    fun contentWidth(sessionId: String): Int {
      var width = 0
      val scene =
        ImageComposeScene(800, 400) {
          RoadmapPane(turns.project, sessionId) {
            Box(Modifier.fillMaxSize().onSizeChanged { width = it.width })
          }
        }
      // Ten frames, 100 ms apart in scene time (i times 100,000,000 ns), with a real 50 ms pause
      // between frames.
      repeat(10) { i ->
        scene.render(i * 100_000_000L)
        Thread.sleep(50)
      }
      scene.close()
      return width
    }
    // Without a plan, the content fills the 800 px scene. With one, it gets 480 of the 800 px.
    assertEquals(800, contentWidth("no-plan"))
    assertEquals(480, contentWidth("with-plan"))
  }
}

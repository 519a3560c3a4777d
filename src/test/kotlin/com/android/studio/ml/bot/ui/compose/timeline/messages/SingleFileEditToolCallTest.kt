package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.useTestIde
import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The V1 chat's card of a file edit. */
class SingleFileEditToolCallTest {
  @Test
  fun `a refused edit's status is covered by no button of the card`() {
    useTestIde()
    val root = Files.createTempDirectory("edit-card")
    val project = ProjectManager.getInstance().open(root)
    val file = Files.writeString(root.resolve("README.md"), "Hi\n").toFile()
    val virtualFile = LocalFileSystem.getInstance().findFileByIoFile(file)!!
    val fileInfo = ToolFileInfo(virtualFile, null, "README.md")
    val refused = SingleFileEditHandlerState.DiffComputed(
      file, fileInfo, "Bye\n", DiffInfo("Hi\n", "Bye\n", "-Hi\n+Bye\n", 1, 1), project,
      approvalStatus = ApprovalStatus.Rejected,
    )
    val handler = object : SingleFileEditHandler {
      override val toolName = "write_file"
      override val args = Unit
      override val state = MutableStateFlow(refused)
      override suspend fun handle() = null
    }
    val scope = CoroutineScope(Dispatchers.Default)
    val controller = SingleFileEditToolController(handler, "call-1", SmlMetadata(), scope)
    val chunkTag = LayoutTags.Timeline.Content.History.Message.ChunkWithIndex(0)
    // The width of the chat window as it opens.
    val scene = ImageComposeScene(520, 300) { SingleFileEditToolCall(controller, chunkTag) }
    scene.render()
    val nodes = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
    val texts = nodes.associateBy { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
    val status = texts.getValue("Permission denied").boundsInRoot
    val covering = texts.filter { (text, node) ->
      text != null && text != "Permission denied" && node.boundsInRoot.overlaps(status)
    }
    assertEquals(emptySet<String>(), covering.keys)
    scene.close()
  }
}

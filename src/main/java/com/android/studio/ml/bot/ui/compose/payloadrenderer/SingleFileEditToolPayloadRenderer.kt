/*
 * Draws a file-edit tool call in the timeline: a status row, a link to the edited file and, when
 * both old and new text are known, a button that opens a diff. Render prefers the live call's
 * status and response over the controller's step. It collects the controller's file-info flow, so
 * the file row appears only once the background lookup yields a file. Clicks on the link and the
 * button go to the controller. Two String extensions recognise artifact paths by suffix and look
 * up their titles; the controller uses them to choose an icon and a name.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.google.aiplugin.agents.tools.write.DeleteFileToolPayload
import com.google.aiplugin.agents.tools.write.WriteFileToolPayload
import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.api.LocalToolCall
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.google.studiobot.ui.trajectory.ToolCallStatusRow
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Renders FileEditToolPayload tool calls: the call, its file as a link and the edit's diff. */
class SingleFileEditToolPayloadRenderer :
  ToolPayloadRenderer<FileEditToolPayload<*>, SingleFileEditPayloadController> {
  /** Returns true for every FileEditToolPayload (write, delete, replace). */
  override fun canRender(payload: ToolCallPayload<*>): Boolean {
    return payload is FileEditToolPayload<*>
  }

  @Deprecated("Use createPresenter() and centralized CustomToolUiState rendering instead.")
  override fun createController(
    project: Project,
    stepId: String,
    step: ToolCallStep,
    payload: FileEditToolPayload<*>,
  ): SingleFileEditPayloadController {
    // Each call builds a new controller, which looks the edited file up in its own scope.
    return SingleFileEditPayloadControllerImpl(project, step, payload)
  }

  @Deprecated("Use presenter-backed centralized rendering in agent-ui instead.")
  @Composable
  override fun Render(
    payload: FileEditToolPayload<*>,
    controller: SingleFileEditPayloadController,
  ) {
    // The call as the timeline shows it now; the controller's step is the one it was made with.
    val call = LocalToolCall.current
    val status = call?.status ?: controller.step.status
    val response = call?.response ?: controller.step.response
    val fileInfo by controller.fileInfoFlow.collectAsState()
    // Only write and delete payloads carry diffInfo; any other FileEditToolPayload gets null here,
    // so it never shows a diff button.
    val diffInfo =
      (payload as? WriteFileToolPayload)?.diffInfo ?: (payload as? DeleteFileToolPayload)?.diffInfo
    Column(Modifier.fillMaxWidth().testTag("trajectory.timeline.toolCall")) {
      // isFinalState chooses between completed and running wording, so the text changes as the
      // call finishes.
      val text = if (status.isFinalState) payload.completedDisplayText else payload.runningDisplayText
      ToolCallStatusRow(status, response, text)
      // While fileInfo is null the whole file row is left out, and it stays out if the path never
      // resolves.
      fileInfo?.let { info ->
        Row(Modifier.padding(start = 22.dp), verticalAlignment = Alignment.CenterVertically) {
          info.icon?.let { KnownIcon(it) }
          Spacer(Modifier.width(4.dp))
          // The link passes -1 as the start line to the controller.
          Link(info.displayName, onClick = { controller.navigateToPath(-1) })
          val before = diffInfo?.before
          val after = diffInfo?.after
          // The button needs both sides; if either before or after is null, only the link is
          // shown.
          if (before != null && after != null) {
            Spacer(Modifier.width(4.dp))
            IconActionButton(
              AllIconsKeys.Actions.Diff,
              V2Bundle.message("sml.studiobot.v2.trajectory.fileEdit.diff"),
              onClick = { controller.openInDiffView(info.virtualFile, before, after) },
            )
          }
        }
      }
      // The status message is shown below the file row even when no file row appears.
      payload.statusMessage?.let { Text(it, color = JewelTheme.globalColors.text.info) }
    }
  }
}

/**
 * A case-sensitive suffix test: "plan.artifact.md" matches, "plan.ARTIFACT.md" does not.
 */
internal fun String.isArtifact(): Boolean = endsWith(".artifact.md")

/**
 * The first Artifact entry, in declaration order, whose fileName ends this string wins; the result
 * is null when none matches.
 */
internal fun String.getArtifactTitleOrNull(): String? =
  Artifact.entries.firstOrNull { this.endsWith(it.fileName) }?.title

package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.tools.idea.studiobot.MimeType
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.disabled
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Toolbar above a code block: copy button, one icon button per chunk action and,
// for diff code blocks, the diff view toggle.
@Composable
private fun TopActionsToolbar(
  chunk: ComposeChunk.Code,
  message: ComposeMessage,
  iconButtonActions: List<ChunkAction>,
  projectProvider: ProjectProvider,
  topActionsTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex.TopActions,
  showFormattedDiff: Boolean,
  onToggleDiffViewMode: (Boolean) -> Unit,
) {
  Row(
    modifier = Modifier.testTag(topActionsTag.root),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    if (chunk.code.language != MimeType.DIFF) {
      CopyButton(message, chunk, topActionsTag.copyButton)
    } else {
      // Diff blocks copy the new text from the integration metadata, not the raw diff. If there is
      // no metadata for this block index, no copy button is shown.
      message.getCodeBlockIntegrationMetadataForCode(topActionsTag.parent.index)?.let {
        CopyButton(message = message, chunk = chunk, tag = topActionsTag.copyButton, textToCopy = it.newText)
      }
    }

    for (action in iconButtonActions) {
      // Actions without an icon here are skipped. Both `when` blocks must list the same action
      // types, or an action with an icon but no tag is silently dropped.
      val icon =
        when (action) {
          is ChunkAction.InsertAtCursor -> AllIconsKeys.Actions.RunToCursor
          is ChunkAction.InsertIntoNewFile -> AllIconsKeys.Actions.OpenNewTab
          is ChunkAction.AcceptChanges ->
            if (action.icon == AllIcons.Actions.Rollback) AllIconsKeys.Actions.Rollback
            else AllIconsKeys.General.GreenCheckmark
          is ChunkAction.ApplyChanges -> SmlIconsCompose.diffEditor
          is ChunkAction.ScratchFile -> AllIconsKeys.Scope.Scratches
          is ChunkAction.InsertDependencies -> SmlIconsCompose.addDependency
          else -> continue
        }

      val actionTag =
        when (action) {
          is ChunkAction.InsertAtCursor -> topActionsTag.insertAtCursorButton
          is ChunkAction.InsertIntoNewFile -> topActionsTag.insertIntoNewFileButton
          is ChunkAction.AcceptChanges -> topActionsTag.acceptChangesButton
          is ChunkAction.ApplyChanges -> topActionsTag.applyChangesButton
          is ChunkAction.ScratchFile -> topActionsTag.scratchFileButton
          is ChunkAction.InsertDependencies -> topActionsTag.insertDependenciesButton
          else -> continue
        }

      // Reading this state recomposes the button when it changes. A disabled button is drawn at
      // 30% alpha with a disabled color filter.
      val enabled by action.enabled
      IconActionButton(
        key = icon,
        contentDescription = action.text,
        modifier = Modifier.testTag(actionTag).alpha(if (enabled) 1f else .3f),
        enabled = enabled,
        colorFilter = if (enabled) null else ColorFilter.disabled(),
        onClick =
          remember(projectProvider, action) {
            {
              // The click lambda is remembered per project provider and action, and the project is
              // read when the click happens.
              val dataContext = SimpleDataContext.getProjectContext(projectProvider.project)
              // The event carries an empty place, no presentation and no input event, so the
              // action sees only the project context.
              val event = AnActionEvent.createEvent(dataContext, null, "", ActionUiKind.NONE, null)

              ActionUtil.invokeAction(action, event, null)
            }
          },
      ) {
        Text(action.text)
      }
    }

    // Add diff view toggle button at the end if this is a diff code block
    if (chunk.code.language == MimeType.DIFF) {
      // The toggle is placed after all action buttons.
      DiffViewToggleButton(showFormattedDiff, onToggleDiffViewMode, topActionsTag.diffToggle)
    }
  }
}

package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Top bar of a code block: expand toggle or loading indicator, label, diff stats and actions.
@Composable
private fun Header(
  message: ComposeMessage,
  chunk: ComposeChunk.Code,
  headerTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex.Header,
  iconButtonActions: List<ChunkAction>,
  canShowActions: Boolean,
  projectProvider: ProjectProvider,
  showFormattedDiff: Boolean,
  onToggleDiffViewMode: (Boolean) -> Unit,
  fileInfo: CodeChunkFileInfo,
  // Expandable parameters
  expanded: Boolean,
  canExpand: Boolean,
  onExpandedToggle: () -> Unit,
) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(4.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Expand/collapse button
    if (chunk.isFinished && canExpand) {
      // The icon shows the action a click performs: collapse when expanded, expand when collapsed.
      val expandCollapseIcon =
        if (expanded) AllIconsKeys.Actions.Collapseall else AllIconsKeys.Actions.Expandall
      val expandCollapseTooltip =
        if (expanded)
          SmlBundle.message("sml.studiobot.codeBlock.expandable.collapse")
        else SmlBundle.message("sml.studiobot.codeBlock.expandable.expand")

      IconActionButton(
        key = expandCollapseIcon,
        contentDescription = expandCollapseTooltip,
        onClick = onExpandedToggle,
        modifier = Modifier.testTag(headerTag.expandToggle),
      ) {
        // The same localized string serves as both the accessibility description and the tooltip
        // text.
        Text(expandCollapseTooltip)
      }
    }

    // While the chunk is still streaming, this spinner takes the place of the expand toggle, since
    // the toggle requires a finished chunk.
    if (!chunk.isFinished) {
      CircularProgressIndicator(modifier = Modifier.testTag(headerTag.loadingIndicator))
    }

    HeaderLabel(
      chunk,
      headerTag,
      fileInfo,
      modifier = Modifier.padding(horizontal = 2.dp, vertical = 5.dp),
    )

    // Diff stats are optional; when they are null, nothing is drawn between the label and the
    // actions.
    chunk.codeDiffStats?.let { DiffStatsDisplay(it) }

    if (canShowActions) {
      // The weighted spacer takes all leftover row width, pushing the toolbar to the far right. It
      // exists only when actions are shown, so without actions the label and stats stay packed at
      // the start.
      Spacer(Modifier.weight(1f))
      TopActionsToolbar(
        chunk,
        message,
        iconButtonActions,
        projectProvider,
        headerTag.parent.topActions,
        showFormattedDiff,
        onToggleDiffViewMode,
      )
    }
  }
}

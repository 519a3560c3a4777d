/*
 * Composes a chat timeline code block as a bordered card with a header row, a divider and a
 * collapsible body, plus a wrapping row of chip actions under it once the chunk has finished
 * streaming. A chunk's actions are split by whether they carry an icon. Icon actions become header
 * buttons run through the IDE action system. The rest become chips that call their own onClick
 * with the project provider. Expansion, the ability to expand and the formatted-versus-raw diff
 * choice live in saveable state keyed by the block's index and are passed down to the header and
 * body, while diff blocks are routed to a diff renderer and all other blocks to a highlighted text
 * view.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.FencedCodeBlockUtilsCompat
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.CollapsingHeightColumn
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.timeline.CodeChunkTransferableData
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.displayName
import com.google.common.annotations.VisibleForTesting
import com.intellij.codeInsight.editorActions.TextBlockTransferable
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.ide.CopyPasteManager
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.foundation.code.MimeType as JewelMimeType
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.IconButtonMetrics
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.disabled
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.iconButtonStyle

// Renders a code block with its header, divider, collapsible body and the bottom action toolbar.
@ExperimentalJewelApi
@Composable
fun CodeBlockWithActions(
  chunk: ComposeChunk.Code,
  message: ComposeMessage,
  projectProvider: ProjectProvider,
  styling: MarkdownStyling.Code.Fenced,
  codeBlockTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex,
  onShowActions: (actions: List<ChunkAction>) -> Unit,
  onDisposeActions: (actions: List<ChunkAction>) -> Unit,
  modifier: Modifier = Modifier,
  fileInfo: CodeChunkFileInfo? = null,
  @VisibleForTesting formattedDiffRenderer: (@Composable () -> Unit)? = null,
) {
  // Keyed on both the action list and the callback, so a new list or a new callback reports the
  // actions again. An empty list is never reported.
  LaunchedEffect(chunk.actions, onShowActions) {
    if (chunk.actions.isNotEmpty()) {
      onShowActions(chunk.actions)
    }
  }

  // The onDispose lambda captures the list from the composition that ran this effect. When the
  // keys change, or the block leaves composition, the list handed to onDisposeActions is that
  // earlier list, and only if it was non-empty.
  DisposableEffect(chunk.actions, onDisposeActions) {
    onDispose {
      if (chunk.actions.isNotEmpty()) {
        onDisposeActions(chunk.actions)
      }
    }
  }

  // The outer column holds the bordered card and, below it, the chip toolbar, with 5dp between
  // them.
  Column(
    modifier = modifier.testTag(codeBlockTag.root),
    verticalArrangement = Arrangement.spacedBy(5.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // Actions with an icon go to the header, the rest to the bottom toolbar.
    val (iconButtonActions, chipButtonActions) =
      remember(chunk.actions) { chunk.actions.partition { it.icon != null } }

    // One shape is shared by the background and the border, so the fill and the outline round the
    // same corners.
    val shape = RoundedCornerShape(StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.cornerSize)
    // Keyed by the block's index, so each code block in a message keeps its own diff mode across
    // recomposition and saved state. It starts true, so a diff block is shown formatted first.
    val showFormattedDiffState = rememberSaveable(codeBlockTag.index) { mutableStateOf(true) }
    // Remembered on the state object, so the callback handed to the header keeps the same identity
    // across recompositions instead of being a new lambda each time.
    val onToggleFormattedDiff: (newState: Boolean) -> Unit = remember(showFormattedDiffState) { { newState: Boolean ->
      showFormattedDiffState.value = newState
    } }

    Column(
      modifier = Modifier
        .fillMaxWidth()
        .background(StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.backgroundColor, shape)
        .border(
          StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.borderWidth,
          StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.borderColor,
          shape
        ),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Both flags are keyed by the block index. A block starts collapsed, and canExpand stays
      // false until CollapsingHeightColumn reports through onCanCollapse.
      var expanded by rememberSaveable(codeBlockTag.index) { mutableStateOf(false) }
      var canExpand by rememberSaveable(codeBlockTag.index) { mutableStateOf(false) }

      // The header receives chunk.isFinished as its canShowActions flag, so its action toolbar
      // appears only after streaming ends. The trailing lambda flips expanded.
      Header(
        message,
        chunk,
        codeBlockTag.header,
        iconButtonActions,
        chunk.isFinished,
        projectProvider,
        showFormattedDiffState.value,
        onToggleFormattedDiff,
        fileInfo,
        expanded,
        canExpand,
      ) { expanded = !expanded }

      // The divider reuses the card's border color and width, so it reads as part of the outline.
      Divider(
        Orientation.Horizontal,
        Modifier.fillMaxWidth(),
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.borderColor,
        thickness = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.borderWidth,
      )

      // Stickiness is recomputed from the two flags. For example, collapsed with canExpand true
      // gives a sticky button at the bottom end that flips expanded. After one click, expanded is
      // true and the result is StickToBottom.None. While canExpand is false there is never a
      // sticky button.
      CollapsingHeightColumn(
        expanded = expanded,
        backgroundColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.backgroundColor,
        onCanCollapse = { canExpand = it },
        stickiness = {
          if (!expanded && canExpand) {
            StickToBottom.StickyCollapseButton(
              alignment = Alignment.BottomEnd,
              tag = codeBlockTag.collapseButton,
              modifier = Modifier.testTag(codeBlockTag.collapseButton)
            ) { expanded = !expanded }
          } else {
            StickToBottom.None
          }
        },
        content = {
          codeBlockWithActionsContent(
            chunk,
            styling,
            showFormattedDiffState,
            projectProvider,
            codeBlockTag,
            formattedDiffRenderer
          )
        }
      )
    }

    // Chips need both a non-empty list and a finished chunk, so no chip appears while the response
    // is still streaming.
    if (chipButtonActions.isNotEmpty() && chunk.isFinished) {
      BottomCodeActionToolbar(chipButtonActions, projectProvider, codeBlockTag.bottomActions)
    }
  }
}

// Renders a fenced code block: diff blocks get the diff renderer, all others the basic one.
@ExperimentalJewelApi
@Composable
private fun CodeContent(
  chunk: ComposeChunk.Code,
  styling: MarkdownStyling.Code.Fenced,
  showFormattedDiff: Boolean,
  projectProvider: ProjectProvider,
  codeBlockTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex,
  formattedDiffRenderer: (@Composable () -> Unit)?,
) {
  // Only a mime type equal to DIFF_MIMETYPE takes the diff path, and showFormattedDiff is used
  // only there. A block with no mime type, or any other type, gets the basic highlighted renderer.
  val mimeType = chunk.markdownBlock.mimeType
  if (mimeType != null && mimeType == DIFF_MIMETYPE) {
    DiffCodeBlock(
      block = chunk.markdownBlock,
      styling = styling,
      showFormattedDiff = showFormattedDiff,
      projectProvider = projectProvider,
      modifier = Modifier.fillMaxWidth().testTag(codeBlockTag.code),
      formattedDiffRenderer =
      formattedDiffRenderer
    )
  }
  else {
    BasicCodeBlock(
      block = chunk.markdownBlock,
      textStyle = styling.editorTextStyle,
      modifier = Modifier.fillMaxWidth().testTag(codeBlockTag.code)
    )
  }
}

/**
 * A full-width "Expand" button with square top corners and bottom corners matching the card, so it
 * sits flush along the card's lower edge.
 */
@Composable
private fun BottomActionBar(
  onClick: () -> Unit,
  codeBlockTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex,
  modifier: Modifier = Modifier,
) {
  val baseStyle = JewelTheme.iconButtonStyle
  // Rebuilt only when the theme's icon button style changes.
  val style = remember(baseStyle) { baseStyle.tweakActionButtonStyleWithoutCornerRoundingNorBorder() }
  ActionButton(
    modifier = modifier
      .fillMaxWidth()
      .clip(
        shape =
        RoundedCornerShape(
          topStart = CornerSize(0),
          topEnd = CornerSize(0),
          bottomEnd =
          StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.cornerSize,
          bottomStart =
          StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.cornerSize,
        )
      )
      .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true)
      .testTag(codeBlockTag.expandCode),
    onClick = onClick,
    style = style,
  ) {
    // Step-based auto sizing shrinks the label from 12sp down to no less than 10sp when the width
    // is tight.
    BasicText(
      text = "Expand",
      style = JewelTheme.defaultTextStyle,
      modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
      autoSize = TextAutoSize.StepBased(maxFontSize = 12.sp, minFontSize = 10.sp),
    )
  }
}

/**
 * Copies the base style's colors, padding and minimum size, and zeroes only the corner size and
 * the border width.
 */
private fun IconButtonStyle.tweakActionButtonStyleWithoutCornerRoundingNorBorder() =
  IconButtonStyle(
    colors = colors,
    metrics =
    IconButtonMetrics(
      cornerSize = CornerSize(0),
      borderWidth = 0.dp,
      padding = metrics.padding,
      minSize = metrics.minSize,
    ),
  )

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
  fileInfo: CodeChunkFileInfo?,
  // Expandable parameters
  expanded: Boolean,
  canExpand: Boolean,
  onExpandedToggle: () -> Unit,
) {
  // Children appear left to right: the expand toggle or the progress indicator, then the label,
  // the diff stats and, when actions may show, a weighted spacer that pushes the action toolbar to
  // the far end.
  Row(
    modifier = Modifier.fillMaxWidth().padding(4.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Expand/collapse button
    if (chunk.isFinished && canExpand) {
      // The icon and tooltip describe what a click will do, so an expanded block shows the
      // collapse icon and the collapse text.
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
        Text(expandCollapseTooltip)
      }
    }

    // The indicator and the expand toggle never show together, because the toggle also requires
    // isFinished.
    if (!chunk.isFinished) {
      CircularProgressIndicator(modifier = Modifier.testTag(headerTag.loadingIndicator))
    }

    HeaderLabel(
      chunk,
      headerTag,
      fileInfo,
      modifier = Modifier.padding(horizontal = 2.dp, vertical = 5.dp),
    )

    // Stats are drawn only when the chunk carries them.
    chunk.codeDiffStats?.let { DiffStatsDisplay(it) }

    if (canShowActions) {
      Spacer(Modifier.weight(1f))
      // The toolbar's tags are reached through the header tag's parent code block tag.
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

// Draws the file name with its icon when file info is present, or otherwise
// the language name of the code chunk.
@Composable
private fun HeaderLabel(
  chunk: ComposeChunk.Code,
  headerTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex.Header,
  fileInfo: CodeChunkFileInfo?,
  modifier: Modifier = Modifier,
) {
  // If there is neither file info nor a language, the label draws nothing.
  when {
    // When file info is given
    fileInfo != null -> {
      Row(
        modifier = modifier.testTag(headerTag.label),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The file icon is optional, but the file name is always drawn whenever file info is
        // given.
        fileInfo.icon?.let {
          KnownIcon(fileInfo.icon, modifier = Modifier.testTag(headerTag.fileIcon))
        }

        Text(text = fileInfo.fileName, modifier = Modifier.testTag(headerTag.fileName))
      }
    }
    // No file info, but language is given
    chunk.code.language != null -> {
      // Fallback is to show the code language
      Text(
        text = chunk.code.language.displayName(),
        modifier = modifier.testTag(headerTag.languageName),
        fontWeight = FontWeight.Bold,
      )
    }
  }
}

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
  // The copy button comes first, then one button per recognised icon action, then the diff toggle
  // for diff blocks.
  Row(
    modifier = Modifier.testTag(topActionsTag.root),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    // Non-diff code copies its own text. A diff block copies the integration metadata's newText
    // for this block's index, and shows no copy button when no metadata exists for that index.
    if (chunk.code.language != MimeType.DIFF) {
      CopyButton(message, chunk, topActionsTag.copyButton)
    } else {
      message.getCodeBlockIntegrationMetadataForCode(topActionsTag.parent.index)?.let {
        CopyButton(message = message, chunk = chunk, tag = topActionsTag.copyButton, textToCopy = it.newText)
      }
    }

    // Action types not listed here hit continue and get no button. AcceptChanges shows the
    // rollback icon only when the action's own icon is the Rollback icon, and otherwise a green
    // check.
    for (action in iconButtonActions) {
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

      // This matches the same types as the icon mapping, so any action that reached this point
      // gets a tag.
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

      // The enabled flag is read through a State delegate, so a change recomposes this button. A
      // disabled button is drawn at 30% alpha with the disabled color filter.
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
              // The action runs through the IDE action system with an event built from the
              // project's data context, an empty place string and no UI kind. The lambda is
              // remembered per project provider and action.
              val dataContext = SimpleDataContext.getProjectContext(projectProvider.project)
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
      // Placed last so the toggle trails the action buttons.
      DiffViewToggleButton(showFormattedDiff, onToggleDiffViewMode, topActionsTag.diffToggle)
    }
  }
}

/**
 * Copies textToCopy when one is given, and otherwise the chunk's full code text.
 */
@Composable
private fun CopyButton(
  message: ComposeMessage,
  chunk: ComposeChunk.Code,
  tag: String,
  textToCopy: String? = null,
) {
  // The clipboard gets a TextBlockTransferable with the chosen text. Chunk transfer data is
  // attached only if forCodeChunk returns non-null. Citations are looked up by the chunk's full
  // code text even when a different text is copied.
  IconActionButton(
    key = AllIconsKeys.Actions.Copy,
    contentDescription = "Copy",
    onClick = {
      // Falls back to the whole code text when no explicit text is given
      val text = textToCopy ?: chunk.code.text
      CopyPasteManager.getInstance().setContents(
        TextBlockTransferable(
          text,
          listOfNotNull(
            CodeChunkTransferableData.forCodeChunk(
              chunk.code,
              text
            ) { message.getCitationsForCode(chunk.code.text) }
          ),
          null,
        )
      )
    },
    modifier = Modifier.testTag(tag),
  ) {
    Text("Copy")
  }
}

/**
 * FlowRow wraps the chips onto new lines when they exceed the width, with 8dp between them. Every
 * chip shares the same test tag.
 */
@Composable
private fun BottomCodeActionToolbar(
  chipButtonActions: List<ChunkAction>,
  projectProvider: ProjectProvider,
  bottomActionsTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex.BottomActions,
) {
  FlowRow(
    modifier = Modifier
      .fillMaxWidth()
      .testTag(bottomActionsTag.root),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    for (chunkAction in chipButtonActions) {
      // Chips call the action's own onClick with the project provider rather than going through
      // the IDE action system.
      ActionChip(
        onClick = {
          chunkAction.onClick(
            projectProvider
          )
        },
        leadingIcon = chunkAction.iconKey,
        text = chunkAction.text,
        testTag = bottomActionsTag.actionButton,
      )
    }
  }
}

/**
 * The icon and tooltip name the mode a click switches to. For example, when showFormattedDiff is
 * true, the text icon and raw-text tooltip show, and a click sends false.
 */
@Composable
private fun DiffViewToggleButton(
  showFormattedDiff: Boolean,
  onToggleDiffViewMode: (Boolean) -> Unit,
  testTag: String,
) {
  val icon = if (showFormattedDiff) {
    AllIconsKeys.FileTypes.Text // Icon to switch to raw text
  } else {
    AllIconsKeys.Vcs.Patch // Icon to switch to formatted diff
  }
  val tooltipText = if (showFormattedDiff) {
    SmlBundle.message("sml.studiobot.codeBlock.action.diffToggle.tooltip.rawText")
  } else {
    SmlBundle.message("sml.studiobot.codeBlock.action.diffToggle.tooltip.formattedDiff")
  }
  IconActionButton(
    key = icon,
    contentDescription = tooltipText,
    onClick = { onToggleDiffViewMode(!showFormattedDiff) },
    modifier = Modifier.testTag(testTag),
  ) {
    Text(tooltipText)
  }
}

/**
 * A zero count is hidden. For example, 3 added and 0 removed shows only "+3", and two zeros leave
 * an empty padded row.
 */
@Composable
private fun DiffStatsDisplay(diffStats: ComposeChunk.CodeDiffStats) {
  val addedCount = diffStats.addedLines
  val removedCount = diffStats.deletedLines

  val addedColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus
  val removedColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus

  Row(
    modifier = Modifier.padding(start = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (addedCount > 0) {
      Text(
        text = "+$addedCount",
        modifier = Modifier.padding(horizontal = 3.dp, vertical = 2.dp),
        color = addedColor,
        fontWeight = FontWeight.Black,
      )
    }
    if (removedCount > 0) {
      Text(
        text = "-$removedCount",
        modifier = Modifier.padding(horizontal = 3.dp, vertical = 2.dp),
        color = removedColor,
        fontWeight = FontWeight.Black,
      )
    }
  }
}

/**
 * Reduces a unified diff to the code after the change. Removed lines and file headers are dropped,
 * added lines lose their plus sign, and context lines are kept as they are.
 */
@VisibleForTesting
@OptIn(ExperimentalJewelApi::class)
fun getSimplifiedDiffViewFencedCodeBlock(diffString: String): MarkdownBlock.CodeBlock.FencedCodeBlock {
    val addedLines = mutableListOf<String>()
    // For example, the lines "--- a", "+++ b", "@@ -1 +1 @@", "-old", "+new", " ctx", "@@ -9 +9
    // @@" and "+x" yield " new", " ctx", "// Hidden Lines" and " x". The first hunk header adds
    // nothing because the list is still empty.
    for (line in diffString.lines()) {
        // Exclude headers and removed lines
        if (line.startsWith("--- ") ||
            line.startsWith("+++ ") ||
            line.startsWith("-")
        ) {
            // Any line starting with "-" is dropped, which covers "--- " as well. The "+++ " check
            // is needed, though, since that header would otherwise be kept as an added line.
            continue
        }
        // Hunk headers become a single marker between non-blank sections
        if (line.startsWith("@@ ")) {
            // No marker is added before the first hunk, or after a blank kept line, so markers
            // never stack across empty sections.
            if (addedLines.isNotEmpty() && addedLines.last().isNotBlank()) {
                addedLines.add("// Hidden Lines")
            }
            continue
        }
        if (line.startsWith("+")) {
            // A leading space replaces the plus sign, so added lines line up with context lines,
            // which already start with a space.
            addedLines.add(" ${line.substring(1)}") // Remove '+', add space
            continue
        }
        // Context lines pass through unchanged. Because lines() returns a final empty string for
        // trailing newline input, that empty line is kept too.
        addedLines.add(line)
    }

    val content = addedLines.joinToString("\n")

    // Infer mime type from the diff
    val guessedMime = inferLanguageMimeTypeFromDiff(diffString)

    // The language is guessed from the original diff, not from the reduced content.
    return FencedCodeBlockUtilsCompat.getFencedCodeBlock(content, guessedMime)
}

/**
 * Registers an onDispose in the given scope that hands the whole chunk to the callback, and
 * returns the result so it can serve as a DisposableEffect body.
 */
private fun codeBlockWithActionsDisposeEffect(
    chunk: ComposeChunk.Code,
    onDisposeActions: (ComposeChunk.Code) -> Unit,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult = with(disposableEffectScope) {
    onDispose {
        onDisposeActions(chunk)
    }
}

private fun codeBlockWithActionsToggleDiffViewMode(
    showFormattedDiff: MutableState<Boolean>,
    newState: Boolean
) {
    // Writes the new mode straight into the shared state, so every reader recomposes.
    showFormattedDiff.value = newState
}

private fun codeBlockWithActionsCanExpandChanged(
    canExpand: MutableState<Boolean>,
    value: Boolean
) {
    // Stores the value reported by the collapsing column.
    canExpand.value = value
}

// Offers the expand bar only once the chunk is complete and taller than the collapsed height
@Composable
private fun ColumnScope.codeBlockWithActionsBottomBar(
    chunk: ComposeChunk.Code,
    expanded: MutableState<Boolean>,
    codeBlockTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex,
    canExpand: MutableState<Boolean>
) {
    // The click only ever sets expanded to true, so this bar can expand a block but never collapse
    // it.
    if (chunk.isFinished && !expanded.value && canExpand.value) {
        BottomActionBar(
            onClick = { expanded.value = true },
            codeBlockTag = codeBlockTag
        )
    }
}

/**
 * Unwraps the diff-mode state here and passes the plain Boolean down to CodeContent.
 */
@Composable
private fun codeBlockWithActionsContent(
    chunk: ComposeChunk.Code,
    styling: MarkdownStyling.Code.Fenced,
    showFormattedDiff: MutableState<Boolean>,
    projectProvider: ProjectProvider,
    codeBlockTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex,
    formattedDiffRenderer: FormattedDiffRenderer?
) {
    CodeContent(
        chunk = chunk,
        styling = styling,
        showFormattedDiff = showFormattedDiff.value,
        projectProvider = projectProvider,
        codeBlockTag = codeBlockTag,
        formattedDiffRenderer = formattedDiffRenderer
    )
}

@Composable
private fun headerExpandCollapseTooltip(expandCollapseTooltip: String) {
    Text(expandCollapseTooltip)
}

@Composable
private fun topActionsToolbarTooltip(action: ChunkAction) {
    Text(action.text)
}

private fun basicCodeBlockFocusProperties(focusProperties: FocusProperties) {
    // Keeps the code text out of focus traversal.
    focusProperties.canFocus = false
}

/** Draws the highlighted code text; the raw code is shown until highlighting is done. */
@Composable
private fun BoxScope.basicCodeBlockContent(
  contentPadding: PaddingValues,
  block: MarkdownBlock.CodeBlock,
  textStyle: TextStyle,
  textLayoutResult: MutableState<TextLayoutResult?>,
) {
  // Indented code blocks, and fenced blocks without a mime type, are highlighted as plain text.
  Box(Modifier.padding(contentPadding)) {
    val mimeType = (block as? MarkdownBlock.CodeBlock.FencedCodeBlock)?.mimeType ?: JewelMimeType.Known.TEXT
    // The initial value is the unhighlighted content, so the code shows at once and is replaced
    // when the highlighter's flow emits.
    val annotatedCode =
      LocalCodeHighlighter.current.highlight(block.content, mimeType).collectAsState(AnnotatedString(block.content))

    // Each layout result is stored into the caller's state.
    Text(
      modifier =
        Modifier
          .focusProperties(::basicCodeBlockFocus)
          .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
      text = annotatedCode.basicCodeBlockAnnotated(),
      style = textStyle,
      onTextLayout = { textLayoutResult.basicCodeBlockTextLayout(it) },
    )
  }
}

/**
 * Passed as a function reference to focusProperties, so the code text never takes focus.
 */
private fun basicCodeBlockFocus(focusProperties: FocusProperties) {
  focusProperties.canFocus = false
}

/**
 * Reads the current highlighted text from the collected state.
 */
private fun State<AnnotatedString>.basicCodeBlockAnnotated(): AnnotatedString = value

/**
 * Publishes a new layout result to whoever holds the state.
 */
private fun MutableState<TextLayoutResult?>.basicCodeBlockTextLayout(result: TextLayoutResult) {
  value = result
}

/**
 * Unlike the chip toolbar, these outlined buttons run each action through the IDE action system
 * and give each recognised type its own test tag. Unrecognised types are skipped by
 * return@forEach.
 */
@Composable
private fun FlowRowScope.bottomCodeActionButtons(
  chipButtonActions: List<ChunkAction>,
  bottomActionsTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex.BottomActions,
  projectProvider: ProjectProvider,
) {
  chipButtonActions.forEach { action ->
    val isEnabled = action.enabled.bottomActionEnabled()
    val actionTag =
      when (action) {
        is ChunkAction.InsertManifest -> bottomActionsTag.insertManifestButton
        is ChunkAction.InsertResources -> bottomActionsTag.insertResourcesButton
        is ChunkAction.MergeSuggestion -> bottomActionsTag.mergeSuggestionButton
        is ChunkAction.InsertNameSuggestions -> bottomActionsTag.insertNameSuggestionsButton
        is ChunkAction.BrowseTopicAction -> bottomActionsTag.browseTopicButton
        else -> return@forEach
      }
    val chipModifier = Modifier.testTag(actionTag)
    val onClick: () -> Unit =
      remember(projectProvider, action) {
        {
          val dataContext = SimpleDataContext.getProjectContext(projectProvider.project)
          val event = AnActionEvent.createEvent(dataContext, null, "", ActionUiKind.NONE, null)
          ActionUtil.invokeAction(action, event, null)
        }
      }

    // The enabled flag is read once at the top of each pass, so a change to it recomposes these
    // buttons.
    OutlinedButton(modifier = chipModifier, enabled = isEnabled, onClick = onClick) { Text(action.text) }
  }
}

/**
 * Reads the action's current enabled value.
 */
private fun State<Boolean>.bottomActionEnabled(): Boolean = value

@Composable
private fun DiffViewToggleTooltip(tooltipText: String) {
  Text(tooltipText)
}

package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** Draws the highlighted code text; the raw code is shown until highlighting is done. */
@Composable
private fun BoxScope.basicCodeBlockContent(
  contentPadding: PaddingValues,
  block: MarkdownBlock.CodeBlock,
  textStyle: TextStyle,
  textLayoutResult: MutableState<TextLayoutResult?>,
) {
  Box(Modifier.padding(contentPadding)) {
    // Only fenced blocks carry a mime type; other code blocks are highlighted as plain text.
    val mimeType = (block as? MarkdownBlock.CodeBlock.FencedCodeBlock)?.mimeType ?: MimeType.Known.TEXT
    // The raw content is the initial value, so plain unstyled code shows until the highlighter
    // emits its first styled result.
    val annotatedCode =
      LocalCodeHighlighter.current.highlight(block.content, mimeType).collectAsState(AnnotatedString(block.content))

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

private fun basicCodeBlockFocus(focusProperties: FocusProperties) {
  // Keeps the code text out of focus traversal.
  focusProperties.canFocus = false
}

private fun State<AnnotatedString>.basicCodeBlockAnnotated(): AnnotatedString = value

/**
 * Runs on every text layout, so the holder always has the latest result for the caller to read.
 */
private fun MutableState<TextLayoutResult?>.basicCodeBlockTextLayout(result: TextLayoutResult) {
  value = result
}

@Composable
private fun FlowRowScope.bottomCodeActionButtons(
  chipButtonActions: List<ChunkAction>,
  bottomActionsTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex.BottomActions,
  projectProvider: ProjectProvider,
) {
  chipButtonActions.forEach { action ->
    val isEnabled = action.enabled.bottomActionEnabled()
    // Only these action kinds get a chip; any other ChunkAction is skipped via return@forEach,
    // with no button and no error.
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
    // Keyed on projectProvider and action, so the click handler is rebuilt only when one of them
    // changes.
    val onClick: () -> Unit =
      remember(projectProvider, action) {
        {
          val dataContext = SimpleDataContext.getProjectContext(projectProvider.project)
          // The event has no input event or presentation and an empty place string; it exists only
          // to carry the project context.
          val event = AnActionEvent.createEvent(dataContext, null, "", ActionUiKind.NONE, null)
          ActionUtil.invokeAction(action, event, null)
        }
      }

    OutlinedButton(modifier = chipModifier, enabled = isEnabled, onClick = onClick) { Text(action.text) }
  }
}

/**
 * Reading value during composition makes the button recompose when its enabled state changes.
 */
private fun State<Boolean>.bottomActionEnabled(): Boolean = value

@Composable
private fun DiffViewToggleTooltip(tooltipText: String) {
  Text(tooltipText)
}

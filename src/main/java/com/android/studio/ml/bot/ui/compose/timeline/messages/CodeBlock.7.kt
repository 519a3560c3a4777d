package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.text.TextLayoutResult
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.FencedCodeBlockUtilsCompat
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.google.common.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.Text

/**
 * Turns a unified diff into the new-side text: context and added lines stay, removed lines and
 * file headers are dropped, and hunk headers become a marker line.
 */
@VisibleForTesting
@OptIn(ExperimentalJewelApi::class)
fun getSimplifiedDiffViewFencedCodeBlock(diffString: String): MarkdownBlock.CodeBlock.FencedCodeBlock {
    val addedLines = mutableListOf<String>()
    for (line in diffString.lines()) {
        // Exclude headers and removed lines
        if (line.startsWith("--- ") ||
            line.startsWith("+++ ") ||
            line.startsWith("-")
        ) {
            continue
        }
        // Hunk headers become a single marker between non-blank sections
        if (line.startsWith("@@ ")) {
            // No marker is added before the first hunk or right after a blank line.
            if (addedLines.isNotEmpty() && addedLines.last().isNotBlank()) {
                addedLines.add("// Hidden Lines")
            }
            continue
        }
        if (line.startsWith("+")) {
            // Context lines in a unified diff begin with a space, so swapping '+' for a space
            // keeps added lines aligned with them, e.g. "+val x = 1" becomes " val x = 1".
            addedLines.add(" ${line.substring(1)}") // Remove '+', add space
            continue
        }
        addedLines.add(line)
    }

    val content = addedLines.joinToString("\n")

    // Infer mime type from the diff
    val guessedMime = inferLanguageMimeTypeFromDiff(diffString)

    return FencedCodeBlockUtilsCompat.getFencedCodeBlock(content, guessedMime)
}

private fun codeBlockWithActionsDisposeEffect(
    chunk: ComposeChunk.Code,
    onDisposeActions: (ComposeChunk.Code) -> Unit,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult = with(disposableEffectScope) {
    // Passes this chunk to onDisposeActions when the effect leaves composition.
    onDispose {
        onDisposeActions(chunk)
    }
}

private fun codeBlockWithActionsToggleDiffViewMode(
    showFormattedDiff: MutableState<Boolean>,
    newState: Boolean
) {
    showFormattedDiff.value = newState
}

private fun codeBlockWithActionsCanExpandChanged(
    canExpand: MutableState<Boolean>,
    value: Boolean
) {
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
    if (chunk.isFinished && !expanded.value && canExpand.value) {
        BottomActionBar(
            onClick = { expanded.value = true },
            codeBlockTag = codeBlockTag
        )
    }
}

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
    // The code block is never a focus target.
    focusProperties.canFocus = false
}

private fun basicCodeBlockTextLayout(
    textLayoutResult: MutableState<TextLayoutResult>,
    result: TextLayoutResult
) {
    textLayoutResult.value = result
}

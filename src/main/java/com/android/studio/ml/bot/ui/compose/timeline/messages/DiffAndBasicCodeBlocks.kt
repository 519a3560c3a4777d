package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.google.aiplugin.primitives.extractColorsFromText
import com.google.common.annotations.VisibleForTesting
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer

/**
 * Renders a code block displaying a diff.
 *
 * This composable is responsible for rendering code blocks that contain diff information, with an
 * option to either display the formatted diff or the raw code.
 *
 * - When `showFormattedDiff` is `true`, it renders the content using `FormattedDiffCodeBlock` for a
 * more user-friendly presentation of the diff, unless a `formattedDiffRenderer` is given.
 * - When `showFormattedDiff` is `false`, it renders a simplified view of the diff using
 * `BasicCodeBlock`.
 *
 * @param block The markdown block containing the diff information.
 * @param styling The styling for the code block.
 * @param showFormattedDiff Whether to show the formatted diff block or the raw code
 * snippet.
 * @param projectProvider Provides the context for the current project.
 * @param modifier The modifier for the composable.
 */
@Composable
fun DiffCodeBlock(
    block: MarkdownBlock.CodeBlock,
    styling: MarkdownStyling.Code.Fenced,
    showFormattedDiff: Boolean,
    projectProvider: ProjectProvider,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues? =
        StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.padding,
    @VisibleForTesting formattedDiffRenderer: (@Composable () -> Unit)? = null,
) {
    if (showFormattedDiff) {
        // When a renderer is given it replaces FormattedDiffCodeBlock entirely. invoke() returns
        // Unit, which is non-null, so the elvis branch runs only when formattedDiffRenderer is
        // null.
        formattedDiffRenderer?.invoke()
            ?: FormattedDiffCodeBlock(
                block,
                styling,
                projectProvider,
                modifier = modifier,
                contentPadding = contentPadding,
            )
    } else {
        // Keyed on the content, so the simplified block is rebuilt only when the diff text
        // changes, not on every recomposition.
        val simplifiedDiffBlock =
            remember(block.content) { getSimplifiedDiffViewFencedCodeBlock(block.content) }
        BasicCodeBlock(
            simplifiedDiffBlock,
            styling.editorTextStyle,
            modifier = modifier,
            contentPadding = contentPadding,
        )
    }
}

/**
 * A basic codeblock that works with and without diff content.
 *
 * It displays a codeblock with optional coloring support (to display color views to the left of
 * code that represents colors).
 *
 * @param block The markdown block containing the code.
 * @param textStyle The main text style to use.
 * @param modifier The modifier for the composable.
 */
@Composable
fun BasicCodeBlock(
    block: MarkdownBlock.CodeBlock,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues? =
        StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.padding,
) {
    val colorMarkers = remember(block.content) { extractColorsFromText(block.content) }
    // Stays null until BasicText reports its first layout. It is replaced on every later layout so
    // the previews follow the current line positions.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    val cornerRadiusPx =
        with(LocalDensity.current) {
            DiffDrawingUtils.COLOR_PREVIEW_CORNER_RADIUS_DP.toPx().toFloat()
        }
    // The same contentPadding given to the text is passed here, because the padding shifts the
    // text and the previews must line up with it.
    val colorPreviews by
        DiffDrawingUtils.rememberColorPreviewsState(
            textLayoutResult,
            colorMarkers,
            contentPadding,
        )

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The state is read inside the lambda, so it is read when ColorGutter calls it, not in
        // this scope.
        ColorGutter(
            { colorPreviews },
            cornerRadius = CornerRadius(cornerRadiusPx),
        )
        // weight(1f) gives the text the width left beside the gutter. Long lines scroll here
        // instead of pushing the gutter aside.
        HorizontallyScrollableContainer(modifier = Modifier.weight(1f)) {
            // The layout result positions the color previews in the gutter.
            BasicText(
                text = block.content,
                modifier =
                    if (contentPadding != null) {
                        // A null padding leaves the text unpadded. This must match the padding
                        // passed to rememberColorPreviewsState.
                        Modifier.padding(contentPadding)
                    } else {
                        Modifier
                    },
                style = textStyle,
                onTextLayout = { textLayoutResult = it },
            )
        }
    }
}

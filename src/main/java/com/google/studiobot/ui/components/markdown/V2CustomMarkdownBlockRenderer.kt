/*
 * Customizes Jewel's default Markdown block rendering for fenced code blocks and paragraphs.
 * Fenced code blocks are drawn by StandaloneCodeBlockWithActions, and a copy action is wired to an
 * optional callback. Paragraphs are drawn as annotated text whose color falls back to the theme's
 * content color. The capitalized RenderFencedCodeBlock and RenderParagraph overrides delegate to
 * the matching render overloads, so both entry points produce the same output. Tables are drawn by
 * a GitHub table extension unless the caller supplies other extensions.
 */
package com.google.studiobot.ui.components.markdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.isUnspecified
import androidx.compose.ui.text.TextStyle
import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.intui.markdown.bridge.styling.extensions.github.tables.create
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.extensions.MarkdownRendererExtension
import org.jetbrains.jewel.markdown.extensions.github.tables.GfmTableStyling
import org.jetbrains.jewel.markdown.extensions.github.tables.GitHubTableRendererExtension
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.Text

@Suppress("UastIncorrectHighlevelApi")
@OptIn(ExperimentalJewelApi::class)
class V2CustomMarkdownBlockRenderer
    /**
     * The default extension list holds one GitHub table extension built with the same styling.
     * Passing any list replaces it entirely. onCopyCode is mutable and is read each time a code
     * block composes.
     */
    @OptIn(ExperimentalJewelApi::class)
    constructor(
        styling: MarkdownStyling,
        var onCopyCode: ((code: String, language: String?) -> Unit)? = null,
        override val rendererExtensions: List<MarkdownRendererExtension> =
            listOf(GitHubTableRendererExtension(GfmTableStyling.create(), styling)),
    ) : DefaultMarkdownBlockRenderer(styling, rendererExtensions) {
        @Composable
        override fun render(
            block: MarkdownBlock.CodeBlock.FencedCodeBlock,
            styling: MarkdownStyling.Code.Fenced,
            enabled: Boolean,
            modifier: Modifier,
        ) {
            // The MIME type may be null, and the copy callback then receives a null language.
            val mimeType = block.mimeType
            // onCopyClick stays null when no onCopyCode is set. Otherwise the lambda is
            // remembered, keyed on callback, block and MIME type, so recompositions reuse one
            // instance until one of these changes.
            StandaloneCodeBlockWithActions(
                code = block.content,
                mimeType = mimeType,
                styling = styling,
                modifier = modifier,
                onCopyClick =
                    onCopyCode?.let { callback ->
                        remember(callback, block, mimeType) {
                            { callback(block.content, mimeType?.base()?.displayName()) }
                        }
                    },
            )
        }

        @Composable
        override fun RenderFencedCodeBlock(
            block: MarkdownBlock.CodeBlock.FencedCodeBlock,
            styling: MarkdownStyling.Code.Fenced,
            enabled: Boolean,
            modifier: Modifier,
        ) {
            render(block, styling, enabled, modifier)
        }

        @Composable
        override fun render(
            block: MarkdownBlock.Paragraph,
            styling: MarkdownStyling.Paragraph,
            enabled: Boolean,
            onUrlClick: (String) -> Unit,
            onTextClick: () -> Unit,
            modifier: Modifier,
        ) {
            // Building the annotated string is cached across recompositions, keyed on the inline
            // content, the inline styling and the enabled flag.
            val annotatedString =
                remember(block.inlineContent, styling.inlinesStyling, enabled) {
                    inlineRenderer.renderAsAnnotatedString(
                        block.inlineContent,
                        styling.inlinesStyling,
                        enabled,
                        onUrlClick,
                    )
                }

            // Fall back to the theme's content color when the style leaves the color unspecified
            val textColor =
                styling.inlinesStyling.textStyle
                    .color
                    .let { if (it.isUnspecified) LocalContentColor.current else it }

            // Merging with a style that sets only the color keeps every other attribute of the
            // inline text style and overrides just the color.
            val finalTextStyle =
                styling.inlinesStyling.textStyle.merge(
                    TextStyle(color = textColor),
                )

            Text(
                modifier = modifier,
                text = annotatedString,
                style = finalTextStyle,
            )
        }

        @Composable
        override fun RenderParagraph(
            block: MarkdownBlock.Paragraph,
            styling: MarkdownStyling.Paragraph,
            enabled: Boolean,
            onUrlClick: (String) -> Unit,
            modifier: Modifier,
        ) {
            // The no-op text-click handler is remembered so each recomposition passes the same
            // lambda instance.
            render(block, styling, enabled, onUrlClick, remember { {} }, modifier)
        }
    }

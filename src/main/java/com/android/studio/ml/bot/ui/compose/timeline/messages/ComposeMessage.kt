package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.android.studio.ml.bot.ui.compose.KnownIcon

/**
 * A reply in the timeline: its [chunks], with the sources quoted code comes from and what
 * applying its code blocks would write.
 */
class ComposeMessage(
  val chunks: List<ComposeChunk>,
  private val citations: Map<String, List<Citation>> = emptyMap(),
  private val integrationMetadata: Map<Int, CodeBlockIntegrationMetadata> = emptyMap(),
) {
  /** The sources the code [code] quotes. */
  fun getCitationsForCode(code: String): List<Citation> = citations[code].orEmpty()

  /** What applying the code block at [index] would write, if known. */
  fun getCodeBlockIntegrationMetadataForCode(index: Int): CodeBlockIntegrationMetadata? =
    integrationMetadata[index]
}

/** A source at [uri], under [license] if one is known, that a reply's code quotes. */
data class Citation(val uri: String, val license: String?)

/** The [newText] a file holds once a diff code block is applied to it. */
data class CodeBlockIntegrationMetadata(val newText: String)

/** The file a code block belongs to: its [fileName] and [icon]. */
data class CodeChunkFileInfo(val fileName: String, val icon: KnownIcon?)

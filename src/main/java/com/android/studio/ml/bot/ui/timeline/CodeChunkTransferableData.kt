package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.ui.compose.timeline.messages.Citation
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.tools.idea.studiobot.MimeType
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import java.awt.datatransfer.DataFlavor

/** Code copied from a reply, with the [citations] of its sources, for a paste to attribute. */
class CodeChunkTransferableData(
  val language: MimeType?,
  val text: String,
  val citations: List<Citation>,
) : TextBlockTransferableData {
  override val flavor: DataFlavor = FLAVOR

  companion object {
    /** The flavor code chunks are offered under. */
    val FLAVOR = DataFlavor(CodeChunkTransferableData::class.java, "Code chunk")

    /** The data of [text] copied from [code]; null when [citations] gives none to carry. */
    fun forCodeChunk(
      code: ComposeChunk.CodeText,
      text: String,
      citations: () -> List<Citation>,
    ): CodeChunkTransferableData? =
      citations().takeIf { it.isNotEmpty() }?.let {
        CodeChunkTransferableData(code.language, text, it)
      }
  }
}

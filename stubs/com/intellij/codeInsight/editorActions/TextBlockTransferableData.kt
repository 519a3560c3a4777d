// Host stand-in: the IDE's TextBlockTransferableData, extra data copied with a text block.
package com.intellij.codeInsight.editorActions

import java.awt.datatransfer.DataFlavor

/** Extra data that travels with copied text, under its own [flavor]. */
interface TextBlockTransferableData {
  /** The flavor the data is offered under. */
  val flavor: DataFlavor?
}

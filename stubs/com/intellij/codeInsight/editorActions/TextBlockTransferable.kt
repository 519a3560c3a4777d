// Host stand-in: the IDE's TextBlockTransferable, copied text with extra data.
package com.intellij.codeInsight.editorActions

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/** [text] on the clipboard, with [extraData] under the flavors it names. */
class TextBlockTransferable(
  private val text: String,
  private val extraData: Collection<TextBlockTransferableData>,
  @Suppress("unused") private val rawText: Any?,
) : Transferable {
  override fun getTransferDataFlavors(): Array<DataFlavor> =
    (listOf(DataFlavor.stringFlavor) + extraData.mapNotNull { it.flavor }).toTypedArray()

  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor in transferDataFlavors

  override fun getTransferData(flavor: DataFlavor): Any =
    if (flavor == DataFlavor.stringFlavor) text
    else extraData.firstOrNull { it.flavor == flavor } ?: throw UnsupportedFlavorException(flavor)
}

package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import kotlinx.coroutines.flow.StateFlow

/** A handler of a read_file_outline call, shown as the outline it read. */
interface ReadFileOutlineToolHandlerV1 : ToolHandlerWithApproval {
  /** The arguments of the call. */
  val args: ReadFileOutlineArgsV1

  override val approvalProvider: SettableApprovalProvider?

  /** The outlined file, once it is known. */
  val fileInfo: StateFlow<ToolFileInfo?>

  /** The outline items of the page read. */
  val items: StateFlow<List<StructureItem>>

  /** The number of outline items in the whole file. */
  val totalItems: StateFlow<Int>

  /** Opens the file the user clicked. */
  val onFileClick: () -> Unit

  /** Opens the file at the item the user clicked. */
  val onItemClick: (StructureItem) -> Unit
}

/*
 * Rebuilds a read-file-outline tool result from a stored response's status text, so the outline
 * can be shown again without running the tool. The constructor parses the status into outline
 * items and a total count and publishes them through read-only flows. Outside unit tests it also
 * resolves the file's icon and display name on a pooled thread and fills fileInfo later. The click
 * callbacks open the file, or an item's first line, without focusing the editor. handle throws, so
 * callers may only read the exposed state.
 */
package com.google.aiplugin.agents.tools.read

import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.studiobot.agentsdk.utils.getDisplayFileName
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Handler for the read file outline tool, rebuilt from an earlier response. It only shows the
 * result and is never invoked.
 */
internal class RestoredReadFileOutlineHandlerV1(
  private val project: Project,
  override val args: ReadFileOutlineArgsV1,
  val response: Response,
  private val localFileSystem: VirtualFileSystem,
) : ReadFileOutlineToolHandlerV1 {

  /**
   * Fixed at AutoApproved, because nothing here ever changes it.
   */
  override val state: StateFlow<DefaultToolStateWithApproval> =
    MutableStateFlow(
      DefaultToolStateWithApproval(
        UserApprovalProvider.ApprovalStatus.AutoApproved,
      )
    )
      .asStateFlow()

  override val approvalProvider: SettableApprovalProvider? = null

  private val _fileInfo = MutableStateFlow<ToolFileInfo?>(null)
  override val fileInfo = _fileInfo.asStateFlow()

  private val _items = MutableStateFlow<List<StructureItem>>(emptyList())
  override val items = _items.asStateFlow()

  private val _totalItems = MutableStateFlow(0)
  override val totalItems = _totalItems.asStateFlow()

  override val onFileClick: () -> Unit = {
    navigateToPath(project, args.absolutePath, fileSystem = localFileSystem, focusEditor = false)
  }

  /**
   * Passes -1 as the line when the item has no parsed line range.
   */
  override val onItemClick: (StructureItem) -> Unit = { item ->
    navigateToPath(
      project,
      args.absolutePath,
      item.lineRange?.first ?: -1,
      localFileSystem,
      false,
    )
  }

  init {
    // A null status becomes empty, so both parsers yield an empty list and 0.
    val status = response.status.orEmpty()
    _items.value = parseItems(status)
    _totalItems.value = parseTotalItems(status)

    val application = ApplicationManager.getApplication()
    // With no application or in unit test mode, fileInfo stays null.
    if (application != null && !application.isUnitTestMode) {
      findVirtualFile(args.absolutePath, localFileSystem)?.let { virtualFile ->
        application.executeOnPooledThread {
          val info =
            runReadAction {
              val psiFile = PsiManager.getInstance(project).findFile(virtualFile)
              ToolFileInfo(
                virtualFile = virtualFile,
                icon = psiFile?.getIcon(0)?.toKeyedIconOrNull(ToolFileInfo::class.java),
                displayName = getDisplayFileName(virtualFile, project),
              )
            }
          // Set after the read action finishes, so observers may first see null and then the
          // resolved info.
          _fileInfo.value = info
        }
      }
    }
  }

  override suspend fun handle(): Response? {
    throw IllegalStateException("RestoredReadFileOutlineHandlerV1 should not be invoked")
  }

  /**
   * For example, the line "Total outline items: 12" gives 12, while a missing line or a
   * non-numeric value gives 0.
   */
  private fun parseTotalItems(status: String): Int {
    return status
      .lines()
      .firstOrNull { it.startsWith("Total outline items: ") }
      ?.substringAfter("Total outline items: ")
      ?.trim()
      ?.toIntOrNull() ?: 0
  }

  /** Reads the "- a > b > c (Lines x-y)" entries that follow the outline header line. */
  private fun parseItems(status: String): List<StructureItem> {
    val lines = status.lines()
    // Only lines after the first header are scanned, and without a header there are no items.
    val startIndex = lines.indexOfFirst { it.startsWith("Outline items (offset") }
    if (startIndex == -1) return emptyList()

    val items = mutableListOf<StructureItem>()
    // Anchored at the end, so a range is taken only when "(Lines x-y)" closes the entry.
    val lineRegex = Regex("""\(Lines (\d+)-(\d+)\)$""")

    for (i in startIndex + 1 until lines.size) {
      // Trimming lets indented entries count, and lines without "- " are skipped rather than
      // ending the scan.
      val line = lines[i].trim()
      if (line.startsWith("- ")) {
        val content = line.removePrefix("- ")

        val match = lineRegex.find(content)
        val range = match?.let { it.groupValues[1].toInt() to it.groupValues[2].toInt() }

        val pathPart =
          if (match != null) {
            content.substring(0, match.range.first).trim()
          } else {
            content
          }

        val signature = pathPart.substringAfterLast(" > ")
        val indent = pathPart.split(" > ").size - 1

        items.add(RestoredStructureItem(pathPart, signature, range, indent))
      }
    }
    return items
  }
}

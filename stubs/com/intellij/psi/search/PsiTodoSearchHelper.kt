// Host stand-in: the IDE's TODO index; TODO and FIXME comments found by scanning the project's
// text files.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.Processor

/** Finds the TODO items of [project]. */
class PsiTodoSearchHelper(private val project: Project) {
  /** A TODO or FIXME comment, at [textRange] of its file. */
  class TodoItem(val file: PsiFile, val textRange: TextRange)

  /** Gives [processor] each project file with TODO items, until it returns false. */
  fun processFilesWithTodoItems(processor: Processor<PsiFile>): Boolean {
    val root = project.guessProjectDir() ?: return true
    val psiManager = PsiManager.getInstance(project)
    for (file in VfsUtil.collectChildrenRecursively(root)) {
      if (file.isDirectory || file.path.split('/').any { it == "build" || it.startsWith(".") }) {
        continue
      }
      val psiFile = psiManager.findFile(file) ?: continue
      if (findTodoItems(psiFile).isNotEmpty() && !processor.process(psiFile)) return false
    }
    return true
  }

  /** The TODO items of [file], each from its marker to the end of its line. */
  fun findTodoItems(file: PsiFile): Array<TodoItem> =
    TODO.findAll(file.text)
      .map { TodoItem(file, TextRange(it.range.first, it.range.last + 1)) }
      .toList()
      .toTypedArray()

  companion object {
    private val TODO = Regex("""(?://|/\*|#|<!--|\*)\s*\b(?:TODO|FIXME)\b[^\n]*""")

    @JvmStatic
    fun getInstance(project: Project): PsiTodoSearchHelper = PsiTodoSearchHelper(project)
  }
}

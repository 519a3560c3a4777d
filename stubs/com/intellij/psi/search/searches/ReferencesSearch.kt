// Host stand-in: the IDE's ReferencesSearch; here the uses of a declaration's name as a word.
package com.intellij.psi.search.searches

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.TextPsiComment
import com.intellij.psi.impl.TextPsiElement
import com.intellij.psi.impl.TextPsiReference
import com.intellij.psi.impl.TextPsiScanner
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Query

/** Finds the references to a declaration: the words in the project's files that are its name. */
object ReferencesSearch {
  private const val MAX_FILE_SIZE = 1L shl 20
  private val SKIPPED_DIRECTORIES = setOf("build", "out", "node_modules")

  /** The references to [element] in [scope] (the whole project when null). */
  @JvmStatic
  @JvmOverloads
  fun search(element: PsiElement, scope: GlobalSearchScope? = null): Query<PsiReference> =
    Query { consumer ->
      val name = (element as? PsiNamedElement)?.name ?: return@Query true
      val word = Regex("\\b${Regex.escape(name)}\\b")
      val declarationOffset =
        element.containingFile?.text?.indexOf(name, element.textRange.startOffset) ?: -1
      files(element).filter { scope == null || it in scope }.all { file ->
        val psiFile = PsiManager.getInstance(element.project).findFile(file) ?: return@all true
        word.findAll(psiFile.text).all { match ->
          val offset = match.range.first
          if (psiFile == element.containingFile && offset == declarationOffset) return@all true
          // The host calls the consumer under the read lock.
          runReadAction {
            consumer.process(TextPsiReference(elementAt(psiFile, offset, name.length), element))
          }
        }
      }
    }

  private fun elementAt(file: PsiFile, offset: Int, length: Int): PsiElement {
    val range = TextRange(offset, offset + length)
    return if (TextPsiScanner.isInComment(file, offset)) TextPsiComment(file, range)
    else TextPsiElement(file, range)
  }

  /** The text files of the element's project. */
  private fun files(element: PsiElement): Sequence<VirtualFile> {
    val root = ProjectUtil.guessProjectDir(element.project) ?: return emptySequence()
    return generateSequence(listOf(root)) { dirs ->
        dirs
          .flatMap { it.children.toList() }
          .filter { it.isDirectory && isSearched(it) }
          .ifEmpty { null }
      }
      .flatMap { dirs -> dirs.asSequence().flatMap { it.children.asSequence() } }
      .filter {
        !it.isDirectory && isSearched(it) && it.length <= MAX_FILE_SIZE &&
          !FileTypeManager.getInstance().getFileTypeByFile(it).isBinary
      }
  }

  private fun isSearched(file: VirtualFile) =
    !file.name.startsWith(".") && file.name !in SKIPPED_DIRECTORIES
}

// Host stand-in: the IDE's PsiShortNamesCache, declarations by their short names.
package com.intellij.psi.search

import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.impl.TextPsiScanner

/** Finds the declarations of [project] by their names, from the text of its source files. */
class PsiShortNamesCache(private val project: Project) {
  /** The declarations named [name] (in any letter case with [ignoreCase]) in [scope]. */
  fun getDeclarationsByName(
    name: String,
    ignoreCase: Boolean,
    scope: GlobalSearchScope,
  ): List<PsiNamedElement> =
    sourceFiles()
      .filter { it in scope }
      .mapNotNull { PsiManager.getInstance(project).findFile(it) }
      .flatMap { TextPsiScanner.declarations(it).asSequence() }
      .filter { it.name.equals(name, ignoreCase) }
      .toList()

  /** The names of the project's classes, interfaces, objects and other types. */
  val allClassNames: Array<String>
    get() = names { it in TYPE_KINDS }

  /** The names of the project's functions. */
  val allMethodNames: Array<String>
    get() = names { it == "fun" }

  /** The names of the project's properties. */
  val allFieldNames: Array<String>
    get() = names { it == "val" || it == "var" }

  private fun names(kind: (String) -> Boolean): Array<String> =
    sourceFiles()
      .mapNotNull { PsiManager.getInstance(project).findFile(it) }
      .flatMap { TextPsiScanner.declarations(it).asSequence() }
      .filter { kind(it.kind) }
      .map { it.name }
      .distinct()
      .toList()
      .toTypedArray()

  private fun sourceFiles(): Sequence<VirtualFile> {
    val root = ProjectUtil.guessProjectDir(project) ?: return emptySequence()
    return generateSequence(listOf(root)) { dirs ->
        dirs
          .flatMap { it.children.toList() }
          .filter { it.isDirectory && isSearched(it) }
          .ifEmpty { null }
      }
      .flatMap { dirs -> dirs.asSequence().flatMap { it.children.asSequence() } }
      .filter {
        !it.isDirectory && it.extension in SOURCE_EXTENSIONS &&
          !FileTypeManager.getInstance().getFileTypeByFile(it).isBinary
      }
  }

  private fun isSearched(dir: VirtualFile) =
    !dir.name.startsWith(".") && dir.name !in setOf("build", "out", "node_modules")

  companion object {
    private val SOURCE_EXTENSIONS = setOf("kt", "kts", "java")
    private val TYPE_KINDS = setOf("class", "interface", "object", "enum", "record", "typealias")

    @JvmStatic
    fun getInstance(project: Project): PsiShortNamesCache =
      project.getService(PsiShortNamesCache::class.java)
  }
}

// Host stand-in: the IDE's GlobalSearchScope, the files a search looks at.
package com.intellij.psi.search

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** The files below [roots]. */
class GlobalSearchScope private constructor(val roots: List<Path>) {
  /** Whether [file] lies in the scope. */
  operator fun contains(file: VirtualFile): Boolean =
    file.isInLocalFileSystem && roots.any { file.toNioPath().startsWith(it) }

  companion object {
    /** The files of [project]. */
    @JvmStatic
    fun projectScope(project: Project) = GlobalSearchScope(listOf(project.baseDir))

    /** Every file; the project's libraries have no files of their own here. */
    @JvmStatic
    fun allScope(project: Project) = GlobalSearchScope(listOf(project.baseDir.root))

    /** The files of [module]. */
    @JvmStatic
    fun moduleScope(module: Module) = GlobalSearchScope(listOf(module.moduleDir))

    /** The files of any of [scopes]. */
    @JvmStatic
    fun union(scopes: Collection<GlobalSearchScope>) = GlobalSearchScope(scopes.flatMap { it.roots })
  }
}

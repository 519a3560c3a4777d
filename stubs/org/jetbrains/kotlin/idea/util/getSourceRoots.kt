// Host stand-in: the Kotlin plug-in's getSourceRoots, the source folders of a module.
package org.jetbrains.kotlin.idea.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** The existing source and resource folders of [module]'s source set. */
fun getSourceRoots(module: Module): List<VirtualFile> {
  val sourceSet =
    module.moduleDir.resolve("src").resolve(module.sourceSetName ?: return emptyList())
  return listOf("java", "kotlin", "resources").mapNotNull {
    LocalFileSystem.getInstance().findFileByNioFile(sourceSet.resolve(it))
  }
}

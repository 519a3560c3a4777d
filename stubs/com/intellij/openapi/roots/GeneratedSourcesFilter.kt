// Host stand-in: the IDE's GeneratedSourcesFilter, which tells generated sources.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Tells files the build generated. */
object GeneratedSourcesFilter {
  /** Whether [file] lies in a generated folder of a build output. */
  @JvmStatic
  fun isGeneratedSourceByAnyFilter(file: VirtualFile, project: Project): Boolean =
    "/build/generated/" in file.path || "/build/tmp/" in file.path
}

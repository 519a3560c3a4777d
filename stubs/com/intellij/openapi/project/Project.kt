// Host stand-in: the IDE's Project, here a directory on disk with its own services.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** An open project: the directory [baseDir] and the project's services. */
open class Project(val baseDir: Path) : ComponentManager(Service.Level.PROJECT) {
  val name: String = baseDir.fileName?.toString() ?: baseDir.toString()

  val basePath: String?
    get() = baseDir.toString()

  /** A stable hash of the location, for per-project storage. */
  val locationHash: String
    get() = name + Integer.toHexString(baseDir.toAbsolutePath().toString().hashCode())

  val isOpen: Boolean
    get() = !isDisposed

  val isDefault: Boolean = false

  /** The file of the project's workspace settings; a directory project keeps none. */
  val workspaceFile: VirtualFile?
    get() = null

  override fun toString(): String = "Project(name=$name, path=$baseDir)"
}

/** The project directory. */
fun Project.guessProjectDir(): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(baseDir)

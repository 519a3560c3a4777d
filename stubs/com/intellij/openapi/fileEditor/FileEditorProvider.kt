// Host stand-in: the IDE's FileEditorProvider, registered in plugin.xml under <fileEditorProvider>.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Makes the editors of the files it [accept]s. */
interface FileEditorProvider {
  /** True if this provider opens [file]. */
  fun accept(project: Project, file: VirtualFile): Boolean

  /** A new editor of [file]. */
  fun createEditor(project: Project, file: VirtualFile): FileEditor

  /** Identifies the kind of editor. */
  fun getEditorTypeId(): String

  /** How the editor joins the file's other editors. */
  fun getPolicy(): FileEditorPolicy

  companion object {
    val EP_FILE_EDITOR_PROVIDER: ExtensionPointName<FileEditorProvider> =
      ExtensionPointName.create("com.intellij.fileEditorProvider")
  }
}

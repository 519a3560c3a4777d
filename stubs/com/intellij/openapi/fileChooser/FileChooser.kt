// Host stand-in: the IDE's FileChooser, here a Swing JFileChooser.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/** Shows a file chooser; call it on the EDT. */
object FileChooser {
  /** The files the user picked, or none if cancelled. */
  @JvmStatic fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> {
    val start = (toSelect ?: descriptor.roots.firstOrNull())?.let { File(it.path) }
    val chooser = JFileChooser(start).apply {
      dialogTitle = descriptor.title
      if (descriptor.extensions.isNotEmpty()) {
        fileFilter = FileNameExtensionFilter(descriptor.description, *descriptor.extensions.toTypedArray())
      }
      isMultiSelectionEnabled = descriptor.chooseMultiple
      fileSelectionMode = when {
        descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
        descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
        else -> JFileChooser.FILES_ONLY
      }
    }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return emptyArray()
    val picked = if (descriptor.chooseMultiple) chooser.selectedFiles.toList() else listOfNotNull(chooser.selectedFile)
    return picked.mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }.toTypedArray()
  }

  /** The file the user picked, or null if cancelled. */
  @JvmStatic fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? =
    chooseFiles(descriptor, project, toSelect).firstOrNull()
}

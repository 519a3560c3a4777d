// Host stand-in: the IDE's FileChooserDescriptor, what a file chooser may pick.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.vfs.VirtualFile

/** What the chooser offers: files, folders, several at once; with a title and start folders. */
class FileChooserDescriptor(
  val chooseFiles: Boolean,
  val chooseFolders: Boolean,
  val chooseJars: Boolean,
  val chooseJarsAsFiles: Boolean,
  val chooseJarContents: Boolean,
  val chooseMultiple: Boolean,
) {
  var title: String = ""
    private set

  var roots: List<VirtualFile> = emptyList()
    private set

  var description: String = ""
    private set

  /** Extensions the chooser offers, or none for all. */
  var extensions: List<String> = emptyList()
    private set

  fun withTitle(title: String): FileChooserDescriptor = apply { this.title = title }

  fun withDescription(description: String): FileChooserDescriptor = apply { this.description = description }

  fun withExtensionFilter(vararg extensions: String): FileChooserDescriptor =
    apply { this.extensions = extensions.toList() }

  fun withRoots(vararg roots: VirtualFile): FileChooserDescriptor = apply { this.roots = roots.toList() }
}

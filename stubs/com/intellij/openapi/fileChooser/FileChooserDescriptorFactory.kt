// Host stand-in: the IDE's FileChooserDescriptorFactory, the usual chooser descriptors.
package com.intellij.openapi.fileChooser

/** Ready-made [FileChooserDescriptor]s. */
object FileChooserDescriptorFactory {
  @JvmStatic fun multiFilesOrDirs(): FileChooserDescriptor = FileChooserDescriptor(true, true, false, false, false, true)
}

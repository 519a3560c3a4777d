// Host stand-in: the IDE's LightVirtualFile, a file held in memory only.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/** A file named [name] whose content lives in memory. */
open class LightVirtualFile(
  override val name: String,
  private var content: ByteArray = ByteArray(0),
) : VirtualFile() {
  override val path: String
    get() = name

  override val fileSystem: VirtualFileSystem
    get() = LightFileSystem

  override val isDirectory: Boolean = false
  override val isValid: Boolean = true
  override val parent: VirtualFile? = null
  override val children: Array<VirtualFile> = emptyArray()
  override val length: Long
    get() = content.size.toLong()

  override val timeStamp: Long = System.currentTimeMillis()
  override val isWritable: Boolean = true

  override fun contentsToByteArray(): ByteArray = content

  override fun setBinaryContent(content: ByteArray) {
    this.content = content
  }

  override fun getOutputStream(requestor: Any?): OutputStream =
    object : ByteArrayOutputStream() {
      override fun close() = setBinaryContent(toByteArray())
    }

  override fun delete(requestor: Any?) {}

  /** The file system of in-memory files; nothing is found by path. */
  private object LightFileSystem : VirtualFileSystem() {
    override val protocol: String = "mock"

    override fun findFileByPath(path: String): VirtualFile? = null
  }
}

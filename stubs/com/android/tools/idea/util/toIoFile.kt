// Host stand-in: the IDE's toIoFile, a VirtualFile as a java.io.File.
package com.android.tools.idea.util

import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** This file as a java.io.File. */
fun VirtualFile.toIoFile(): File = File(path)

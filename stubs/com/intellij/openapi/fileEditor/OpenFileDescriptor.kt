// Host stand-in: the IDE's OpenFileDescriptor, a place in a file to open an editor at.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The 0-based [line] and [column] of [file] in [project]. */
class OpenFileDescriptor(val project: Project, val file: VirtualFile, val line: Int, val column: Int)

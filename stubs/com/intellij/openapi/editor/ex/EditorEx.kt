// Host stand-in: the IDE's EditorEx, the extended editor of consoles and editors.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** An editor, such as a console's. */
open class EditorEx(document: Document, project: Project?, virtualFile: VirtualFile? = null) :
  Editor(document, project, virtualFile)

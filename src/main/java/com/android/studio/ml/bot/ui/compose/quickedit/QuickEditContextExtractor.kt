package com.android.studio.ml.bot.ui.compose.quickedit

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import java.nio.file.Paths

/** What a quick edit tells the agent of the editor: the file and the selected code. */
internal object QuickEditContextExtractor {
  /** The file selected in [project]'s editor, or null. */
  fun currentFile(project: Project): Attachment.File? {
    val file = FileEditorManager.getInstance(project).selectedFiles.firstOrNull() ?: return null
    val base = project.basePath?.let { Paths.get(it) }
    val path = Paths.get(file.path)
    val relative = base?.takeIf { path.startsWith(it) }?.relativize(path)?.toString()
    return Attachment.File(file.path, relative)
  }

  /** The code selected in [editor], or null when nothing is. */
  fun selectedCode(project: Project, editor: Editor): Attachment.CodeSelection? {
    val selection = editor.selectionModel
    val text = selection.selectedText ?: return null
    val document = editor.document
    return Attachment.CodeSelection(
      editor.virtualFile?.path ?: currentFile(project)?.path.orEmpty(),
      document.getLineNumber(selection.selectionStart),
      document.getLineNumber(selection.selectionEnd),
      text,
    )
  }
}

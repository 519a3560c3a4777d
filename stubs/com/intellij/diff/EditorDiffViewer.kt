// Host stand-in: the IDE's EditorDiffViewer, a diff viewer made of editors.
package com.intellij.diff

import com.intellij.openapi.editor.ex.EditorEx

/** A diff viewer showing its sides in [editors]: two side by side, or one unified. */
interface EditorDiffViewer : FrameDiffTool.DiffViewer {
  val editors: List<EditorEx>
}

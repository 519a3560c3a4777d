// Host stand-in: the IDE's EditorHighlighter, the syntax colouring of an editor's text.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.fileTypes.FileType

/** Colours an editor's text as [fileType]; the stand-in editors show plain text. */
class EditorHighlighter(val fileType: FileType?)

// Host stand-in: the IDE's FileEditorOpenOptions, how a file is opened.
package com.intellij.openapi.fileEditor.impl

/** Options of opening a file. */
data class FileEditorOpenOptions(val requestFocus: Boolean = false) {
  fun withRequestFocus(requestFocus: Boolean = true): FileEditorOpenOptions =
    copy(requestFocus = requestFocus)
}

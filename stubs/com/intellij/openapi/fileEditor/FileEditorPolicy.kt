// Host stand-in: the IDE's FileEditorPolicy, how a provider's editor joins others of a file.
package com.intellij.openapi.fileEditor

/** Whether a provider's editor replaces the default editor of a file. */
enum class FileEditorPolicy {
  NONE,
  HIDE_DEFAULT_EDITOR,
  PLACE_BEFORE_DEFAULT_EDITOR,
  PLACE_AFTER_DEFAULT_EDITOR,
}

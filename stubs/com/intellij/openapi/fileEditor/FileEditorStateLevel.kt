// Host stand-in: the IDE's FileEditorStateLevel, how much of an editor's state is saved.
package com.intellij.openapi.fileEditor

/** How much of its state an editor saves. */
enum class FileEditorStateLevel {
  FULL,
  UNDO,
  NAVIGATION,
}

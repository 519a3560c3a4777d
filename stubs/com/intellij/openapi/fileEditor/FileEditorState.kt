// Host stand-in: the IDE's FileEditorState, what an editor saves of itself.
package com.intellij.openapi.fileEditor

/** The saved state of an editor. */
interface FileEditorState {
  /** True if this state can replace [otherState] at [level]. */
  fun canBeMergedWith(otherState: FileEditorState, level: FileEditorStateLevel): Boolean = false

  companion object {
    /** A state with nothing in it. */
    @JvmField val INSTANCE: FileEditorState = object : FileEditorState {}
  }
}

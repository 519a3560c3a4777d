package com.google.studiobot.container.trajectory

import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel

/** The saved state of an agent editor tab: the conversation it showed, if any. */
data class TrajectoryFileEditorState(val conversationId: String?) : FileEditorState {
  override fun canBeMergedWith(otherState: FileEditorState, level: FileEditorStateLevel): Boolean =
    otherState is TrajectoryFileEditorState
}

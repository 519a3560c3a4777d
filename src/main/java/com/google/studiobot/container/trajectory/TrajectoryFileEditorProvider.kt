/*
 * Routes agent tab files to the trajectory editor.
 */
package com.google.studiobot.container.trajectory

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Opens [TrajectoryVirtualFile]s in a [TrajectoryFileEditor]. */
class TrajectoryFileEditorProvider : FileEditorProvider, DumbAware {
  override fun accept(project: Project, file: VirtualFile): Boolean = file is TrajectoryVirtualFile

  /**
   * The cast holds because the platform creates editors only for files that accept approved.
   */
  override fun createEditor(project: Project, file: VirtualFile): FileEditor =
    TrajectoryFileEditor(project, file as TrajectoryVirtualFile)

  override fun getEditorTypeId(): String = "trajectory-editor"

  /**
   * The default text editor is hidden, so the tab shows only the trajectory editor.
   */
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}

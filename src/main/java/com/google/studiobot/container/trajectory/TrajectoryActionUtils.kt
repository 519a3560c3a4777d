package com.google.studiobot.container.trajectory

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

/** Utility for checking if an action is in a trajectory context. */
fun isTrajectoryContext(context: DataContext): Boolean {
  // 1. Check if we are in the main editor tab.
  if (context.getData(PlatformDataKeys.FILE_EDITOR) is TrajectoryFileEditor) return true

  // 2. Check if we are in the tool window.
  val toolWindow = context.getData(PlatformDataKeys.TOOL_WINDOW)
  // This id must match the tool window that CreateNewConversationAction activates by name.
  if (toolWindow?.id == "StudioBot") return true

  return false
}

/** Gets all currently open trajectory file editors in the project. */
fun getAllTrajectoryFileEditors(project: Project): List<TrajectoryFileEditor> {
  val editorManager = FileEditorManager.getInstance(project)
  // This keeps only the agent editors, wherever they are open, and drops every other editor type.
  return editorManager.allEditors.filterIsInstance<TrajectoryFileEditor>()
}

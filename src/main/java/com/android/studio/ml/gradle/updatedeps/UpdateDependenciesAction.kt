/*
 * Adds an IDE action that starts the dependency-update flow, shown only when the feature flag is
 * on and the open project is Gradle.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.gradle.buildsystem.isGradle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Updates the dependencies of a Gradle project with the upgrade agent. */
class UpdateDependenciesAction : AnAction() {
  /**
   * `update` runs on a background thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // A missing project gives null, which does not equal true, so the action is hidden.
    e.presentation.setEnabledAndVisible(UPDATE_DEPENDENCIES_ENABLED && e.project?.isGradle == true)
  }

  override fun actionPerformed(e: AnActionEvent) {
    // With no project the action does nothing.
    performUpdateDependencies(e.project ?: return)
  }
}

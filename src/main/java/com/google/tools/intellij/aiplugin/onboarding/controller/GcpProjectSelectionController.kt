package com.google.tools.intellij.aiplugin.onboarding.controller

import com.android.studio.ml.onboarding.common.cloud.GcpProjectSelectionDialog
import com.android.studio.ml.onboarding.common.cloud.GcpSelectionManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/**
 * Lets the user pick the cloud project on a project selection page. [isOnboarding] tells the
 * dialog whether the choice is part of onboarding.
 */
class GcpProjectSelectionController(
  private val project: Project,
  private val isOnboarding: Boolean,
) {
  /** The chosen project, null while none is chosen. */
  val selectedProjectName: StateFlow<String?> = GcpSelectionManager.getInstance().selectedProjectId

  /** Asks the user for a project; the choice shows in [selectedProjectName]. */
  fun onSelectProject() {
    GcpProjectSelectionDialog.showAndGetSelection(project, isOnboarding)
  }
}

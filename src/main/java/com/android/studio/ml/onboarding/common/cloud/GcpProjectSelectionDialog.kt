package com.android.studio.ml.onboarding.common.cloud

import com.android.studio.ml.enterprise.GiasEnterpriseBundle.message
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/** Asks the user for the cloud project to use for business onboarding. */
object GcpProjectSelectionDialog {
  /**
   * Shows the dialog and returns the chosen project id, which also becomes the selection of
   * [GcpSelectionManager]; null when cancelled. Outside onboarding ([isOnboarding] false) the
   * project is stored in the settings at once; during onboarding the setup stores it.
   */
  fun showAndGetSelection(project: Project, isOnboarding: Boolean): String? {
    val manager = GcpSelectionManager.getInstance()
    val projectId =
      Messages.showInputDialog(
        project,
        message("sml.studiobot.onboarding.gcp.project.selection.dialog.message"),
        message("sml.studiobot.onboarding.gcp.project.selection.button"),
        null,
        manager.selectedProjectId.value,
      )
        ?.trim()
        ?.takeIf { it.isNotEmpty() } ?: return null
    manager.selectProject(projectId)
    if (!isOnboarding) AiPluginSettingsProvider.getInstance().setCaicProject(projectId)
    return projectId
  }
}

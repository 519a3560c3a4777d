package com.google.studiobot.controller

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

/** Opens the settings page where the models of the picker are set up. */
internal fun openModelPickerSetup(project: Project) {
  ShowSettingsUtil.getInstance().showSettingsDialog(project, "Model Assignment")
}

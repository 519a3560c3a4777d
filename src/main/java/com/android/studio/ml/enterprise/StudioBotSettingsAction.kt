package com.android.studio.ml.enterprise

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction

/** Opens the assistant's settings page, where the user signs in and completes onboarding. */
internal class StudioBotSettingsAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    ShowSettingsUtil.getInstance()
      .showSettingsDialog(e.project, StudioBotSettingsConfigurable::class.java)
  }
}

package com.android.studio.ml.modelproviders

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

/**
 * Opens the models settings dialog and selects the given provider in it.
 */
internal fun openModelsSettings(project: Project, providerSettings: OpenProviderSettings) {
  ShowSettingsUtil.getInstance().showSettingsDialog(
    project,
    ModelProviderConfigurable::class.java)
  {
    // This runs on the dialog's configurable before it is shown, so the given provider starts out
    // selected.
    it.selectProvider(providerSettings)
  }
}

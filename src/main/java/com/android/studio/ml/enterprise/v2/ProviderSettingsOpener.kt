/*
 * Opens the model-provider settings page scoped to a single provider type; project and type are
 * fixed at construction, so every run call opens the same view.
 */
package com.android.studio.ml.enterprise.v2

import com.android.studio.ml.modelproviders.ModelProviderConfigurable
import com.android.studio.ml.modelproviders.OpenProviderSettings
import com.android.studio.ml.modelproviders.data.ProviderType
import com.intellij.openapi.project.Project

internal class ProviderSettingsOpener(val project: Project,
    val providerType: ProviderType) {
  fun run() {
    ModelProviderConfigurable.openSettings(project, OpenProviderSettings.WithProviderType(providerType))
  }
}

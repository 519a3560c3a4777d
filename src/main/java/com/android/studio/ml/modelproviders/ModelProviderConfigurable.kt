package com.android.studio.ml.modelproviders

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.modelproviders.data.ProviderType
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.intellij.openapi.options.SearchableConfigurable
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * The Models settings page: the registered model providers and their state, opened on a provider
 * type. The pages registered under it (Model Assignment) show beside it.
 */
internal class ModelProviderConfigurable : SearchableConfigurable {
  private var providerType: ProviderType? = null

  /** Opens the page on the providers named by [providerSettings]. */
  fun selectProvider(providerSettings: OpenProviderSettings) {
    providerType = (providerSettings as OpenProviderSettings.WithProviderType).providerType
  }

  override fun createComponent(): JComponent {
    val providers =
      ModelApiProvider.EP_NAME.extensionList.map { "${it.name}: ${it.state.value.describe()}" }
    return JPanel(BorderLayout()).apply {
      providerType?.let {
        val heading = SmlBundle.message("sml.studiobot.settings.models.provider.type.$it")
        add(JLabel(heading), BorderLayout.NORTH)
      }
      add(JScrollPane(JList(providers.toTypedArray())), BorderLayout.CENTER)
    }
  }

  private fun ModelApiProviderState.describe(): String =
    when (this) {
      is ModelApiProviderState.Available ->
        SmlBundle.message("sml.studiobot.settings.models.available", models.size)
      is ModelApiProviderState.OnboardingRequired -> label
      is ModelApiProviderState.ActionRequired -> label
      is ModelApiProviderState.Unavailable -> reason
    }

  override fun getId() = ID

  override fun getDisplayName() = SmlBundle.message("sml.studiobot.settings.models")

  override fun isModified() = false

  override fun apply() {}

  companion object {
    const val ID = "studiobot.models.configurable"
  }
}

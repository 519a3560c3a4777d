/*
 * Builds a settings page that lists the registered model providers with their state and a list for
 * picking the agent's model. `models` is read once, when the page is constructed, and the rows of
 * `modelList` follow the same order, so a selected index maps straight back to a `ModelId`.
 * `createComponent` builds the panel and then calls `reset` to select the stored model.
 * `isModified` and `apply` compare the selection with `StudioBotSettings` and write it there.
 * `selectProvider` only takes effect if it runs before `createComponent`.
 */
package com.android.studio.ml.modelproviders

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.modelproviders.data.ProviderType
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.controller.settings.StudioBotSettings
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * The Models settings page: the registered model providers and their state, opened on a provider
 * type, and the model the agent uses, picked among the available ones. The pages registered under
 * it (Model Assignment) show beside it.
 */
internal class ModelProviderConfigurable : SearchableConfigurable {
  /**
   * Null means the page shows no provider-type heading.
   */
  private var providerType: ProviderType? = null
  /**
   * The index in `modelList` equals the index in this list, and `selectedModelId` relies on that.
   */
  private val models = ModelApiProvider.getModels()
  /**
   * A model without a display name is listed by its config id.
   */
  private val modelList = JList(models.map { it.config.displayName ?: it.config.id }.toTypedArray())

  /** Opens the page on the providers named by [providerSettings]. */
  fun selectProvider(providerSettings: OpenProviderSettings) {
    // This only stores the type; the heading appears when `createComponent` next builds the panel.
    providerType = (providerSettings as OpenProviderSettings.WithProviderType).providerType
  }

  override fun createComponent(): JComponent {
    // Each row reads "name: state"; the states are read once, when the panel is built, and are not
    // refreshed afterwards.
    val providers =
      ModelApiProvider.EP_NAME.extensionList.map { "${it.name}: ${it.state.value.describe()}" }
    return JPanel(BorderLayout()).apply {
      providerType?.let {
        // The message key is built from the enum name, e.g. `LOCAL` gives
        // `sml.studiobot.settings.models.provider.type.LOCAL`.
        val heading = SmlBundle.message("sml.studiobot.settings.models.provider.type.$it")
        add(JLabel(heading), BorderLayout.NORTH)
      }
      add(JScrollPane(JList(providers.toTypedArray())), BorderLayout.CENTER)
      val title = SmlBundle.message("sml.studiobot.settings.models.agent")
      val modelPane = JScrollPane(modelList).apply { border = BorderFactory.createTitledBorder(title) }
      add(modelPane, BorderLayout.SOUTH)
      // Selecting the stored model here makes `isModified` start out false.
      reset()
    }
  }

  /**
   * With nothing selected the index is -1, and `getOrNull` turns that into null.
   */
  private val selectedModelId: ModelId?
    get() = models.getOrNull(modelList.selectedIndex)?.let { ModelId.getId(it.config) }

  /**
   * For an available provider this shows its model count; the other states show their own label or
   * reason.
   */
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

  /**
   * With no selection the page never counts as modified, so `apply` writes nothing.
   */
  override fun isModified() =
    selectedModelId.let { it != null && it != StudioBotSettings.getInstance().agentModelId.value }

  override fun apply() {
    selectedModelId?.let { StudioBotSettings.getInstance().setAgentModelId(it) }
  }

  override fun reset() {
    val agentModelId = StudioBotSettings.getInstance().agentModelId.value
    // If the stored id matches none of `models`, `indexOfFirst` gives -1 and the list ends up with
    // no selection.
    modelList.selectedIndex = models.indexOfFirst { ModelId.getId(it.config) == agentModelId }
  }

  companion object {
    const val ID = "studiobot.models.configurable"

    /** Opens the settings on this page, showing the providers [providerSettings] names. */
    fun openSettings(project: Project, providerSettings: OpenProviderSettings) =
      openModelsSettings(project, providerSettings)
  }
}

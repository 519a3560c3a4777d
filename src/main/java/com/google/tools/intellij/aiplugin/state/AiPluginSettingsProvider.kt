package com.google.tools.intellij.aiplugin.state

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Settings of the cloud code-assist side, kept in the IDE's properties. */
@Service(Service.Level.APP)
class AiPluginSettingsProvider {
  private val properties
    get() = PropertiesComponent.getInstance()

  /** The cloud project the account is onboarded with, null when none is chosen. */
  val caicProjectSettingState: StateFlow<String?>
    field = MutableStateFlow(properties.getValue(PROJECT_KEY))

  /** Whether outlines are shown in the editor. */
  val isOutlinesInEditorEnabled: Boolean
    get() = properties.getBoolean(OUTLINES_IN_EDITOR_KEY, true)

  fun setCaicProject(projectId: String?) {
    properties.setValue(PROJECT_KEY, projectId)
    caicProjectSettingState.value = projectId
  }

  companion object {
    private const val PROJECT_KEY = "aiplugin.caic.project"
    private const val OUTLINES_IN_EDITOR_KEY = "aiplugin.outlines.in.editor"

    @JvmStatic fun getInstance(): AiPluginSettingsProvider = service()
  }
}

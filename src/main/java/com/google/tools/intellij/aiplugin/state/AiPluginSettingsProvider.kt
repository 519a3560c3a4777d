package com.google.tools.intellij.aiplugin.state

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Settings of the editor features, kept in the IDE's properties. */
@Service(Service.Level.APP)
class AiPluginSettingsProvider {
  /** Whether outlines show in the editor, between the lines they describe. */
  var isOutlinesInEditorEnabled: Boolean
    get() = PropertiesComponent.getInstance().getBoolean(OUTLINES_IN_EDITOR_KEY, true)
    set(value) = PropertiesComponent.getInstance().setValue(OUTLINES_IN_EDITOR_KEY, value)

  companion object {
    private const val OUTLINES_IN_EDITOR_KEY = "aiplugin.outlines.in.editor"

    fun getInstance(): AiPluginSettingsProvider = service()
  }
}

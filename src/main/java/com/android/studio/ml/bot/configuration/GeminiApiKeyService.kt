package com.android.studio.ml.bot.configuration

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The user's Gemini API key, for the features that call the Gemini API directly. */
@Service(Service.Level.APP)
class GeminiApiKeyService {
  /** The key the user entered, or null when there is none. */
  val geminiApiKey: String?
    get() = PropertiesComponent.getInstance().getValue(API_KEY)?.takeIf { it.isNotBlank() }

  companion object {
    private const val API_KEY = "studiobot.gemini.api.key"

    fun getInstance(): GeminiApiKeyService = service()
  }
}

package com.android.studio.ml.bot.ui.onboarding

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The cloud project id last detected for a signed-in user, kept for this IDE session only. */
@Service(Service.Level.APP)
class InMemoryProjectIdCache {
  @Volatile private var entry: Pair<String, String>? = null

  /** The cached project id, if any. */
  fun get(): String? = entry?.second

  fun set(email: String, projectId: String) {
    entry = email to projectId
  }

  fun clear() {
    entry = null
  }

  companion object {
    @JvmStatic fun getInstance(): InMemoryProjectIdCache = service()
  }
}

package com.google.studiobot.agentsdk.skills

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow

/** The user's skill settings. */
@Service(Service.Level.APP)
class SkillsSettings {
  /** Whether the skills bundled with the plugin are offered. */
  val enablePreBundledSkills: MutableStateFlow<Boolean> = MutableStateFlow(true)

  companion object {
    @JvmStatic
    fun getInstance(): SkillsSettings =
      ApplicationManager.getApplication().getService(SkillsSettings::class.java)
  }
}

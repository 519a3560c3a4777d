package com.android.studio.ml.bot.configuration

import com.google.studiobot.agentsdk.models.ModelId
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Application-wide assistant settings, kept in the IDE's properties. */
@Service(Service.Level.APP)
class StudioBotAppSettings {
  private val properties
    get() = PropertiesComponent.getInstance()

  /** Whether onboarding was finished once in this IDE, whoever the user was. */
  val isOnboardingCompleted: StateFlow<Boolean>
    field = MutableStateFlow(properties.getBoolean(ONBOARDING_COMPLETED_KEY))

  /** The context sharing mode, following [storedContextSharingMode]. */
  val contextSharingMode: StateFlow<ContextSharingMode>
    field =
      MutableStateFlow(
        properties.getValue(CONTEXT_SHARING_KEY)?.let { ContextSharingMode.valueOf(it) }
          ?: ContextSharingMode.AskPerProject
      )

  /** The model picked for chat, or null for the first model available. */
  val chatModelId: StateFlow<ModelId?>
    field = MutableStateFlow(null)

  /** The stored context sharing mode; setting it updates [contextSharingMode]. */
  var storedContextSharingMode: ContextSharingMode
    get() = contextSharingMode.value
    set(value) {
      properties.setValue(CONTEXT_SHARING_KEY, value.name)
      contextSharingMode.value = value
    }

  fun setIsOnboardingCompleted(completed: Boolean) {
    properties.setValue(ONBOARDING_COMPLETED_KEY, completed)
    isOnboardingCompleted.value = completed
  }

  /** Whether the context of [project] may be shared under the current mode. */
  fun isContextSharingEnabled(project: Project): Boolean =
    when (storedContextSharingMode) {
      ContextSharingMode.AlwaysShare -> true
      ContextSharingMode.NeverShare -> false
      ContextSharingMode.AskPerProject ->
        project.service<StudioBotProjectSettings>().projectContextSharing ==
          StudioBotProjectSettings.ProjectContextSharing.OptedIn
    }

  companion object {
    private const val ONBOARDING_COMPLETED_KEY = "studiobot.onboarding.completed"
    private const val CONTEXT_SHARING_KEY = "studiobot.context.sharing.mode"

    @JvmStatic fun getInstance(): StudioBotAppSettings = service()
  }
}

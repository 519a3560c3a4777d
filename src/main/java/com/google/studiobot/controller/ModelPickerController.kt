/*
 * Turns the live states of several model providers into model-picker UI state and resolves which
 * model is currently selected. Provider state flows are combined into provider/state pairs, then
 * flattened into the models of available providers, and that list drives both the selected model
 * and the picker items. Picker events are handled here: selecting a model calls the callback and
 * persists its id, and settings actions open the provider settings. Every derived flow is started
 * eagerly in the given scope, so each one holds a current value from construction on.
 */
package com.google.studiobot.controller

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelInfo
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.datamodel.models.LocalModelApi
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelRunningState
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerItemUiState
import com.google.studiobot.ui.ModelPickerLabel
import com.google.studiobot.ui.ModelPickerUiState
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.collections.immutable.PersistentSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Manages model selection.
 */
class ModelPickerController(
  private val project: Project,
  private val scope: CoroutineScope,
  activeConversationMetadata: StateFlow<ConversationMetadata?>,
  private val settings: () -> StudioBotSettings,
  providers: Iterable<ModelApiProvider>,
  private val onModelSelected: (ModelApi) -> Unit,
  private val modelSetManager: () -> ModelSetManager,
  private val studioBotFlags: () -> StudioBotFlags,
  private val navigateToModelProviderSettings: (String?) -> Unit = { providerName ->
    scope.launch(Dispatchers.EDT) { openModelPickerSetup(project) }
  },
) {
  // False once the service no longer serves this IDE.
  private var isGeminiServiceSupported = true

  private val providersWithStatesFlow: StateFlow<List<Pair<ModelApiProvider, ModelApiProviderState>>>
  private val availableModelsFlow: StateFlow<List<ModelApi>>

  val selectedModel: StateFlow<ModelApi?>

  val uiState: StateFlow<ModelPickerUiState>

  // The assignment order matters: getDefaultModel reads availableModelsFlow.value, so
  // availableModelsFlow must be set before selectedModel computes its initial value.
  init {
    // Pair every provider with its latest state.
    providersWithStatesFlow =
      combine(providers.map { it.state }) { states -> providers.zip(states) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    // Only providers in the Available state contribute models; a provider that needs onboarding or
    // action adds nothing here, so none of its models can be selected.
    availableModelsFlow =
      providersWithStatesFlow.mapStateIn(scope, SharingStarted.Eagerly) { providersWithStates ->
        providersWithStates.flatMap { (_, state) ->
          when (state) {
            is ModelApiProviderState.Available -> state.models
            else -> emptyList()
          }
        }
      }

    // The agentModelId value is ignored inside the lambda; the flow only acts as a trigger,
    // because getDefaultModel reads the setting itself. The initial value is computed
    // synchronously, so selectedModel.value is meaningful right after construction.
    selectedModel =
      combine(
          availableModelsFlow,
          activeConversationMetadata,
          // Re-evaluate when the agent model setting changes.
          settings().agentModelId,
        ) { availableModels, activeMetadata, _ ->
          computeModelApi(availableModels, activeMetadata, getDefaultModel())
        }
        .stateIn(
          scope,
          SharingStarted.Eagerly,
          computeModelApi(
            availableModelsFlow.value,
            activeConversationMetadata.value,
            getDefaultModel(),
          ),
        )

    uiState =
      combine(
          providersWithStatesFlow,
          selectedModel,
          settings().providersWithNewModels,
        ) { providersWithStates, currentModel, newModelsAvailableProviders ->
          val currentModelId = currentModel?.config
          // Falls back to the raw id when the config has no display name; with no selected model
          // the button label becomes null.
          val buttonDisplayName = currentModelId?.displayName ?: currentModelId?.id
          // Only LocalModelApi carries a running state; other models get Unspecified and so render
          // as plain text.
          val state =
            (currentModel as? LocalModelApi)?.state ?: ModelRunningState.Unspecified

          val items =
            buildItems(
              providersWithStates = providersWithStates,
              currentModelId = currentModelId?.let { ModelId.getId(it) },
              newModelsAvailableProviders = newModelsAvailableProviders,
            )

          ModelPickerUiState(
            buttonLabel = buttonDisplayName?.labelWithOptionalRunningState(state),
            items = items,
            isVisible = items.isNotEmpty(),
            notification =
              if (newModelsAvailableProviders.isNotEmpty()) {
                // Any provider flagged in settings as having new models raises the notification,
                // whether or not that provider is currently listed.
                ModelPickerUiState.NotificationReason.NEW_MODELS_AVAILABLE
              } else null,
          )
        }
        .stateIn(
          scope,
          SharingStarted.Eagerly,
          ModelPickerUiState(ModelPickerLabel.LoadingLabel("Loading..."), emptyList(), isVisible = false),
        )
  }

  // Prefers the model recorded on the active conversation, but only if it is still among the
  // available models. For example, if the conversation used a model whose provider has since
  // dropped out of Available, the default is returned instead.
  private fun computeModelApi(
    availableModels: List<ModelApi>,
    activeMetadata: ConversationMetadata?,
    defaultModel: ModelApi?,
  ): ModelApi? {
    // First, try the conversation model.
    val conversationModel =
      availableModels.find { ModelId.getId(it.config) == activeMetadata?.modelId }

    return conversationModel ?: defaultModel
  }

  // With the model manager flag on, the Thinking slot's model is used as returned, without
  // checking it against the available list; otherwise the stored agent model id is looked up among
  // the available models. Either way, a null result falls back to the first available model, or
  // null if none are available.
  private fun getDefaultModel(): ModelApi? {
    val availableModels = availableModelsFlow.value

    val restoredModel =
      if (studioBotFlags().isModelManagerEnabled) {
        modelSetManager().getModel(ModelSlot.Thinking)
      } else {
        settings().agentModelId.value?.let { findModel(availableModels, it) }
      }

    return restoredModel ?: availableModels.firstOrNull()
  }

  /** Records whether the service still serves this IDE. */
  fun onGeminiServiceSupportChanged(isSupported: Boolean) {
    isGeminiServiceSupported = isSupported
  }

  fun handleEvent(event: ModelPickerEvent) {
    when (event) {
      is ModelPickerEvent.SelectModel -> {
        // An id that matches no available model is ignored. The callback runs before the id is
        // persisted to settings.
        availableModelsFlow.value
          .firstOrNull { ModelId.getId(it.config) == event.modelId }
          ?.let { model ->
            onModelSelected(model)
            settings().setAgentModelId(ModelId.getId(model.config))
          }
      }

      is ModelPickerEvent.TriggerSettingsNavigation -> {
        val providerName = event.providerName

        // Action ids other than these two are ignored.
        if (event.actionId == "manage_models") {
          navigateToModelProviderSettings(providerName)
        } else if (event.actionId == "new_models_available") {
          // Dismiss the notification, then open the provider settings
          event.providerName?.let { providerName -> settings().setNewModelsAvailable(providerName, false) }
          navigateToModelProviderSettings(event.providerName)
        }
      }

      is ModelPickerEvent.TriggerSetup -> {}
    }
  }

  // Builds the picker list section by section, with a divider before every section except the
  // first. For example, with one available provider whose models come from two provider names A
  // and B, and one provider needing onboarding named C, the list is Header A, models, Divider,
  // Header B, models, Divider, Header C, setup item, Divider, Manage Models.
  private fun buildItems(
    providersWithStates: List<Pair<ModelApiProvider, ModelApiProviderState>>,
    currentModelId: ModelId?,
    newModelsAvailableProviders: PersistentSet<String>,
  ): List<ModelPickerItemUiState> {
    val items = mutableListOf<ModelPickerItemUiState>()

    // Tracks whether any section has been emitted, both to place dividers between sections and to
    // decide whether a divider precedes Manage Models.
    var firstEntryAdded = false

    for ((provider, state) in providersWithStates) {
      when (state) {
        is ModelApiProviderState.Available -> {
          // Groups by the config's provider name, falling back to its provider class, so one
          // provider can yield several sections. The group key doubles as the header text and as
          // the name matched against the new-models set.
          val modelsByProvider =
            state.models.groupBy { it.config.providerName ?: it.config.providerClass }

          for ((displayName, models) in modelsByProvider) {
            if (firstEntryAdded) {
              items.add(ModelPickerItemUiState.Divider)
            } else {
              firstEntryAdded = true
            }

            items.add(ModelPickerItemUiState.Header(displayName))

            if (newModelsAvailableProviders.contains(displayName)) {
              items.add(
                ModelPickerItemUiState.NavigateToSettingsItem(
                  actionId = "new_models_available",
                  label = "New models available...",
                  providerName = displayName,
                )
              )
            }

            models.forEach { model ->
              val modelInfo = ModelInfo.getInfo(model.config)
              val modelState =
                (model as? LocalModelApi)?.state ?: ModelRunningState.Unspecified

              items.add(
                ModelPickerItemUiState.SelectableModel(
                  id = modelInfo.modelId,
                  label =
                    modelInfo.displayName.labelWithOptionalRunningState(modelState),
                  isSelected = modelInfo.modelId == currentModelId,
                )
              )
            }
          }
        }

        is ModelApiProviderState.OnboardingRequired -> {
          // OnboardingRequired and ActionRequired produce the same shape: a header with the
          // provider's name followed by a setup item carrying the state's label and action id.
          if (firstEntryAdded) {
            items.add(ModelPickerItemUiState.Divider)
          } else {
            firstEntryAdded = true
          }

          items.add(ModelPickerItemUiState.Header(provider.name))

          items.add(
            ModelPickerItemUiState.ProviderSetupItem(
              providerId = provider.id,
              label = state.label,
              actionId = state.actionId,
            )
          )
        }

        is ModelApiProviderState.ActionRequired -> {
          if (firstEntryAdded) {
            items.add(ModelPickerItemUiState.Divider)
          } else {
            firstEntryAdded = true
          }

          items.add(ModelPickerItemUiState.Header(provider.name))

          items.add(
            ModelPickerItemUiState.ProviderSetupItem(
              providerId = provider.id,
              label = state.label,
              actionId = state.actionId,
            )
          )
        }

        else -> {}
      }
    }

    // With no sections, Manage Models is the only item and no divider precedes it.
    if (firstEntryAdded) {
      items.add(ModelPickerItemUiState.Divider)
    }

    items.add(
      ModelPickerItemUiState.NavigateToSettingsItem(
        actionId = "manage_models",
        label = "Manage Models...",
      )
    )

    return items
  }

  // Unspecified yields plain text; any other running state is carried into a status label so the
  // UI can show it next to the name.
  private fun String.labelWithOptionalRunningState(state: ModelRunningState): ModelPickerLabel =
    when (state) {
      ModelRunningState.Unspecified -> ModelPickerLabel.Text(this)
      else -> ModelPickerLabel.StatusLabel(this, state)
    }

  private companion object {
    /**
     * Returns the first model whose config id matches, or null when none do.
     */
    fun findModel(models: Iterable<ModelApi>, modelId: ModelId): ModelApi? =
      models.firstOrNull { ModelId.getId(it.config) == modelId }
  }
}

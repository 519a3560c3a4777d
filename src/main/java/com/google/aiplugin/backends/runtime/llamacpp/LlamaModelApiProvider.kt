package com.google.aiplugin.backends.runtime.llamacpp

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.datamodel.models.ModelConfig
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Offers the model file configured in [LlamaServerConfig], run by the local llama-server that
 * [LlamaServerManager] starts on the first request.
 */
class LlamaModelApiProvider : ModelApiProvider {
  override val id: String = "llamacpp"

  override val name: String = "Local model"

  // A new state at each change of the server's status, so that the model picker shows it.
  override val state: StateFlow<ModelApiProviderState> =
    LlamaServerManager.getInstance().statusFlow
      .map { computeState() }
      .stateIn(CoroutineScope(Dispatchers.Default), SharingStarted.Eagerly, computeState())

  private fun computeState(): ModelApiProviderState {
    LlamaServerConfig.getEffectiveServerPath()
      ?: return ModelApiProviderState.Unavailable("llama-server binary not found")
    val modelPath =
      LlamaServerConfig.getEffectiveModelPath()
        ?: return ModelApiProviderState.Unavailable("No model file configured")
    val fileName = modelPath.fileName.toString()
    val config =
      ModelConfig(
        id = fileName,
        providerClass = LlamaModelApiProvider::class.java.name,
        providerName = name,
        displayName = fileName,
        inputTokenLimit = LlamaServerConfig.getEffectiveContextSize().toLong(),
        isDefault = true,
      )
    return ModelApiProviderState.Available(
      listOf(LlamaModelApi(config, listOf(modelPath), INACTIVITY_TIMEOUT))
    )
  }

  private companion object {
    /** The server sleeps after this long without requests. */
    val INACTIVITY_TIMEOUT = 30.minutes
  }
}

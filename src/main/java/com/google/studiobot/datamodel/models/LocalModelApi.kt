package com.google.studiobot.datamodel.models

/** A [ModelApi] served by a model runtime on this machine, which has a running [state]. */
interface LocalModelApi : ModelApi {
  /** Whether the runtime serving the model is up. */
  val state: ModelRunningState
}

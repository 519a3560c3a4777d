package com.google.studiobot.ui.api

/** Why a query was not submitted. */
enum class FailureReason {
  /** No model provider offers a model. */
  NO_MODELS_AVAILABLE,
}

package com.android.studio.ml.modelproviders.data

/** The kinds of model providers the user can set up. */
enum class ProviderType {
  LOCAL,
  REMOTE,
  AI_STUDIO,
}

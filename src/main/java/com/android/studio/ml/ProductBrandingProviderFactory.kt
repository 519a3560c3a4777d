package com.android.studio.ml

import com.android.tools.idea.studiobot.ModelConfig
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Gives the assistant's branding for the chat model in use. */
@Service(Service.Level.APP)
class ProductBrandingProviderFactory {
  /** The branding shown with a model of [config], or with no model; all have the IDE's own. */
  fun forModel(config: ModelConfig?): ProductBrandingProvider =
    DefaultBrandingProviderFactory.forFirstParty()

  companion object {
    @JvmStatic fun getInstance(): ProductBrandingProviderFactory = service()
  }
}

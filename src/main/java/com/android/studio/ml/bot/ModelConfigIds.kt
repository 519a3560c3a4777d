package com.android.studio.ml.bot

import com.android.tools.idea.studiobot.ModelConfig
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId

/** The id of the model this describes, or null when no provider offers it now. */
fun ModelConfig.getId(): ModelId? =
  ModelApiProvider.getModels()
    .find {
      (it.config.displayName ?: it.config.id) == displayName &&
        it.config.providerClass == providerClass
    }
    ?.let { ModelId.getId(it.config) }

package com.android.studio.ml.bot

import com.google.studiobot.agentsdk.models.ModelInfo
import com.google.studiobot.datamodel.models.ModelConfig

/** The id and display name of the model of this config. */
fun ModelConfig.getInfo(): ModelInfo = ModelInfo.getInfo(this)

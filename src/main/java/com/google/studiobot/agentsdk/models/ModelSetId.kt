package com.google.studiobot.agentsdk.models

/** The id of a [ModelSet]. */
@JvmInline value class ModelSetId(val value: String)

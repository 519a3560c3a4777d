package com.google.studiobot.controller

/** The id of a [ModelSet]. */
@JvmInline value class ModelSetId(val value: String)

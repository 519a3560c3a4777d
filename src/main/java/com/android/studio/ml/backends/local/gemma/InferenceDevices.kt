package com.android.studio.ml.backends.local.gemma

/** The devices reported by the local inference engine. */
data class InferenceDevices(val devices: List<InferenceDevice>)

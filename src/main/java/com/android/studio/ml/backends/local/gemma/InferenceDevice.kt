package com.android.studio.ml.backends.local.gemma

/** A device the local inference engine can run a model on, with its memory in MiB. */
data class InferenceDevice(val name: String, val totalRam: Int, val freeRam: Int)

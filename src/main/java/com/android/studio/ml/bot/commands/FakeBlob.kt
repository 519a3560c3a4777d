package com.android.studio.ml.bot.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serialized under the name "Blob"; carries only blobDataLocation and mimeType.
@Serializable
@SerialName("Blob")
data class FakeBlob(val blobDataLocation: String, val mimeType: String)

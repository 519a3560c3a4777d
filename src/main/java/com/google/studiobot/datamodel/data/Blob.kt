package com.google.studiobot.datamodel.data

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Binary content (an image, mostly) kept in a file at [blobDataLocation] rather than in memory,
 * so steps that carry it stay small when they are persisted.
 */
@Serializable
@SerialName("Blob")
data class Blob(val blobDataLocation: String, val mimeType: String) {
  /** Reads the content from its file. */
  fun readBytes(): ByteArray = Files.readAllBytes(Path.of(blobDataLocation))
}

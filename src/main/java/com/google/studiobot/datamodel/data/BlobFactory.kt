package com.google.studiobot.datamodel.data

/** Creates [Blob]s in a conversation's storage. */
interface BlobFactory {
  /** Stores [bytes] and returns the blob that refers to them. */
  suspend fun createBlob(bytes: ByteArray, mimeType: String): Blob
}

package com.google.studiobot.datamodel.data

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A [BlobFactory] that writes each blob to a new file under [storageLocation]. */
abstract class AbstractBlobFactory : BlobFactory {
  /** The folder that holds the blob files. */
  abstract val storageLocation: Path

  override suspend fun createBlob(bytes: ByteArray, mimeType: String): Blob =
    withContext(Dispatchers.IO) {
      Files.createDirectories(storageLocation)
      val file = storageLocation.resolve(UUID.randomUUID().toString())
      Files.write(file, bytes)
      Blob(file.toAbsolutePath().toString(), mimeType)
    }
}

package com.google.studiobot.agentsdk.conversations

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes

private const val BLOB_DATA_LOCATION = "blobDataLocation"

/**
 * Writes each blob of [blobs] ({"name", "data" in Base64}) into [blobsDir] and returns [steps] as
 * JSON with every blob location pointing at the written file.
 */
internal fun decodeBlobs(blobsDir: Path, steps: JsonElement, blobs: JsonArray): String {
  blobsDir.createDirectories()
  val written = blobs.map { it.asJsonObject }.associate { blob ->
    val name = Path.of(blob.get("name").asString).name
    val file = blobsDir.resolve(name)
    file.writeBytes(Base64.getDecoder().decode(blob.get("data").asString))
    name to file.toString()
  }
  return steps.deepCopy().also { it.mapBlobLocations { name -> written[name] ?: blobsDir.resolve(Path.of(name).name).toString() } }.toString()
}

/** Writes each file of [files] ({"path" relative to [directory], "data" in Base64}). */
internal fun decodeDirectory(directory: Path, files: JsonArray) {
  val root = directory.toAbsolutePath().normalize()
  for (file in files.map { it.asJsonObject }) {
    val target = root.resolve(file.get("path").asString).normalize()
    require(target.startsWith(root)) { "Invalid path in the bundle: ${file.get("path")}" }
    target.parent.createDirectories()
    target.writeBytes(Base64.getDecoder().decode(file.get("data").asString))
  }
}

/**
 * The inverse of [decodeBlobs]: reads the blob files [steps] point at into a blob list and points
 * the steps at the file names. Returns the steps and the blobs.
 */
internal fun encodeBlobs(steps: JsonElement): Pair<JsonElement, JsonArray> {
  val blobs = JsonArray()
  val copy = steps.deepCopy()
  copy.mapBlobLocations { location ->
    val file = Path.of(location)
    if (file.isRegularFile()) {
      blobs.add(JsonObject().apply {
        addProperty("name", file.name)
        addProperty("data", Base64.getEncoder().encodeToString(file.readBytes()))
      })
    }
    file.name
  }
  return copy to blobs
}

/** The inverse of [decodeDirectory]: every file under [directory], if it exists. */
internal fun encodeDirectory(directory: Path): JsonArray {
  val files = JsonArray()
  if (!Files.isDirectory(directory)) return files
  Files.walk(directory).use { paths ->
    paths.filter { it.isRegularFile() }.forEach { file ->
      files.add(JsonObject().apply {
        addProperty("path", directory.relativize(file).toString())
        addProperty("data", Base64.getEncoder().encodeToString(file.readBytes()))
      })
    }
  }
  return files
}

/** Replaces, in place, every blob location in this JSON tree by [transform] of it. */
private fun JsonElement.mapBlobLocations(transform: (String) -> String) {
  when {
    isJsonObject ->
      asJsonObject.entrySet().forEach { entry ->
        if (entry.key == BLOB_DATA_LOCATION && entry.value.isJsonPrimitive) {
          entry.setValue(JsonPrimitive(transform(entry.value.asString)))
        } else {
          entry.value.mapBlobLocations(transform)
        }
      }
    isJsonArray -> asJsonArray.forEach { it.mapBlobLocations(transform) }
  }
}

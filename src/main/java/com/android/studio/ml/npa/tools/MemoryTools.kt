package com.android.studio.ml.npa.tools

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText

/** Notes kept as one JSON object in [memoryPath], read by key. */
class MemoryTools(private val memoryPath: Path) {
  /** The note stored under [key], or null when there is none (or no memory file). */
  fun recall(key: String): Any? {
    if (!memoryPath.isRegularFile()) return null
    val notes = Gson().fromJson(memoryPath.readText(), JsonObject::class.java) ?: return null
    return notes.get(key)?.let { Gson().fromJson(it, Any::class.java) }
  }
}

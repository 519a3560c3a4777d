package com.android.studio.ml.npa

import com.google.aiplugin.agents.GlobalMemoryProvider
import com.google.aiplugin.agents.InvocationContext
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText

/** The notes of the memory files [fileNames] of the root session's storage, as agent memory. */
class DefaultGlobalMemoryProvider(private val fileNames: Array<String>) : GlobalMemoryProvider {
  override suspend fun getMemory(context: InvocationContext): String? =
    fileNames
      .map { context.rootSessionStorage.root.resolve(it) }
      .filter { it.isRegularFile() }
      .joinToString("\n\n") { "## Memory ${it.fileName}\n${it.readText()}" }
      .ifEmpty { null }
}

package com.google.aiplugin.agents

import java.nio.file.Files
import java.nio.file.Path

/** The folder [root] where the tools of one agent run keep files (large results, mostly). */
class SessionStorage(val root: Path) {
  /** The folder of the tool [toolName], created if needed. */
  fun getToolStorage(toolName: String): Path = Files.createDirectories(root.resolve(toolName))
}

/** A path in [dir] named after [name] with [extension] that no file has yet. */
fun getUniqueFile(dir: Path, name: String, extension: String): Path =
  generateSequence(0) { it + 1 }
    .map { dir.resolve(if (it == 0) "$name.$extension" else "$name-$it.$extension") }
    .first { !Files.exists(it) }

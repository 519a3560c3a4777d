package com.google.aiplugin.agents

import com.google.studiobot.agentsdk.utils.getUniqueFile as sdkGetUniqueFile
import java.nio.file.Files
import java.nio.file.Path

/** The folder [root] where the tools of one agent run keep files (large results, mostly). */
class SessionStorage(val root: Path) {
  /** The folder of the tool [toolName], created if needed. */
  fun getToolStorage(toolName: String): Path = Files.createDirectories(root.resolve(toolName))
}

/** A path in [dir] named after [name] with [extension] that no file has yet. */
fun getUniqueFile(dir: Path, name: String, extension: String): Path =
  sdkGetUniqueFile(dir, name, extension)

package com.google.tools.intellij.aiplugin.transform

/** A built-in kind of file transform, with the instructions the model gets for it. */
sealed class AiPluginTransformSlashCommand(val name: String, val instructions: String) {
  /** Writes the outlines of a file: short notes on what each part of it does. */
  object OutlinesSlashCommand :
    AiPluginTransformSlashCommand(
      "outlines",
      """
      Add outline comments to this file so a reader can skim it: above each important declaration
      or block, add one line comment of at most 15 words saying what it does and why.
      Change nothing else: keep every existing line exactly as it is, in the same order.
      """.trimIndent(),
    )
}

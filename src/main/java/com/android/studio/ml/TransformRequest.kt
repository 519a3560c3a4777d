package com.android.studio.ml

import com.google.tools.intellij.aiplugin.transform.AiPluginTransformSlashCommand

/** A request to rewrite files with a model. */
sealed class TransformRequest {
  /** The files to rewrite. */
  abstract val fileContexts: List<FileContext>

  /** What the model is asked to do. */
  abstract val prompt: String

  /** A rewrite by the user's [instructions] and, when given, by [slashCommand]'s. */
  data class CustomTransform(
    val instructions: String,
    override val fileContexts: List<FileContext>,
    val slashCommand: AiPluginTransformSlashCommand? = null,
  ) : TransformRequest() {
    override val prompt: String
      get() =
        listOfNotNull(slashCommand?.instructions, instructions.takeIf { it.isNotBlank() })
          .joinToString("\n")
  }
}

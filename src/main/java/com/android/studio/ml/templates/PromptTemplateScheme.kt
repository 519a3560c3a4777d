package com.android.studio.ml.templates

/** Where a prompt template is kept. */
enum class PromptTemplateScheme {
  /** Built into the IDE. */
  IDE,
  /** Kept with the project. */
  PROJECT,
}

package com.android.studio.ml.templates

/** Fills in the `$NAME` macros of prompt templates. */
object PromptTemplateMacros {
  /** The text of [template] with each `$NAME` of [macros] replaced by its value. */
  fun replaceMacros(template: PromptTemplate, macros: Map<String, String>): String =
    macros.entries.fold(template.text) { text, (name, value) -> text.replace("$$name", value) }
}

package com.android.studio.ml.templates

/** Fills in the `$NAME` macros of prompt templates. */
object PromptTemplateMacros {
  /** The text of [template] with each `$NAME` of [macros] replaced by its value. */
  fun replaceMacros(template: PromptTemplate, macros: Map<String, String>): String =
    if (macros.isEmpty()) template.text
    else Regex(macros.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape("$$it") })
      .replace(template.text) { macros.getValue(it.value.substring(1)) }
}

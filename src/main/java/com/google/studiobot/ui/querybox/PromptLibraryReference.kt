/*
 * Presents a saved prompt as a query reference: its name is the short name and its description the
 * detailed one.
 */
package com.google.studiobot.ui.querybox

/** A saved prompt of the prompt library. */
data class PromptLibraryReference(val promptName: String, val promptDescription: String) :
  QueryReference {
  override val category: QueryReference.Category
    get() = QueryReference.Category.PROMPT_LIBRARY

  override val shortName: String
    get() = promptName

  override val detailedName: String
    get() = promptDescription
}

/*
 * Wraps a suggested symbol as a query reference, shown by its label and detailed by its URI.
 */
package com.google.studiobot.ui.querybox

import com.android.studio.ml.bot.ui.compose.KnownIcon

/** A suggested symbol [displayLabel] at [uri]. */
data class LocalSymbolReference(
  val displayLabel: String,
  val uri: String,
  override val icon: KnownIcon,
) : QueryReference {
  /**
   * Always filed under SUGGESTIONS, whatever the symbol is.
   */
  override val category: QueryReference.Category
    get() = QueryReference.Category.SUGGESTIONS

  override val shortName: String
    get() = displayLabel

  override val detailedName: String
    get() = uri
}

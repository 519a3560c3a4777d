/*
 * Adapts an agent tool to the QueryReference contract: the category getter always returns TOOLS,
 * while shortName and detailedName read back toolName and fullyQualifiedName.
 */
package com.google.studiobot.ui.querybox

import com.android.studio.ml.bot.ui.compose.KnownIcon

/** An agent tool the query asks to use. */
data class ToolReference(
  val toolName: String,
  val toolDescription: String,
  val fullyQualifiedName: String,
  override val icon: KnownIcon,
) : QueryReference {
  override val category: QueryReference.Category
    get() = QueryReference.Category.TOOLS

  override val shortName: String
    get() = toolName

  override val detailedName: String
    get() = fullyQualifiedName
}

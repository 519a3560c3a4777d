package com.google.studiobot.ui.querybox

import com.android.studio.ml.bot.ui.compose.KnownIcon

/** A terminal of the IDE, [isActive] when it is the selected one. */
data class TerminalReference(
  val displayName: String,
  val isActive: Boolean,
  override val icon: KnownIcon,
) : QueryReference {
  override val category: QueryReference.Category
    get() = QueryReference.Category.TERMINALS

  override val shortName: String
    get() = displayName

  override val detailedName: String
    get() = displayName
}

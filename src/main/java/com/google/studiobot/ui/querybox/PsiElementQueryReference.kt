package com.google.studiobot.ui.querybox

import com.android.studio.ml.bot.ui.compose.KnownIcon

/** A code element [symbolName] at [uri], declared in [containingFilePath] when known. */
data class PsiElementQueryReference(
  val symbolName: String,
  override val icon: KnownIcon,
  val uri: String,
  override val category: QueryReference.Category,
  val containingFilePath: String? = null,
) : QueryReference {
  override val shortName: String
    get() = symbolName

  override val detailedName: String
    get() = uri
}

package com.google.studiobot.ui.querybox

import com.android.studio.ml.bot.ui.compose.KnownIcon

/** Context outside the project, e.g. a web page the model may read at [urlCanBeRead]. */
data class RemoteContextReference(
  val id: String,
  val displayName: String,
  val urlCanBeRead: String,
  override val icon: KnownIcon,
) : QueryReference {
  override val category: QueryReference.Category
    get() = QueryReference.Category.REMOTE_CONTEXT

  override val shortName: String
    get() = displayName

  override val detailedName: String
    get() = id
}

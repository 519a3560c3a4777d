/*
 * Describes a file or folder referenced in a query; its icon falls back to its category's default.
 */
package com.google.studiobot.ui.querybox

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import java.nio.file.Path

/** A file or folder at [path], shown as [shortName]. */
data class FileReference(
  val path: Path,
  override val detailedName: String,
  override val category: QueryReference.Category,
  override val shortName: String,
  val fileIcon: KeyedIcon? = null,
) : QueryReference {
  /**
   * A given icon wins; otherwise the category's default is used, e.g. a folder icon for FOLDERS.
   */
  override val icon: KnownIcon
    get() = fileIcon ?: KeyedIcon(category.defaultIcon)
}

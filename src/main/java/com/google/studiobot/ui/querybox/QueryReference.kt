package com.google.studiobot.ui.querybox

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** An item the user referenced in a query, typed with "@" or dropped into the query box. */
interface QueryReference {
  /** The kind of the item. */
  val category: Category

  /** The name shown in the query box, e.g. a file name. */
  val shortName: String

  /** The full name: a path, a fully qualified name or an id. */
  val detailedName: String

  /** The icon shown beside the name. */
  val icon: KnownIcon
    get() = KeyedIcon(category.defaultIcon)

  /** The kinds of referenced items, each with the icon shown when the item has none. */
  enum class Category(val defaultIcon: IconKey) {
    FILES(AllIconsKeys.FileTypes.Any_type),
    FOLDERS(AllIconsKeys.Nodes.Folder),
    CODE(AllIconsKeys.Nodes.Class),
    PREVIEW(AllIconsKeys.FileTypes.Image),
    TOOLS(AllIconsKeys.Nodes.Plugin),
    PROMPT_LIBRARY(AllIconsKeys.FileTypes.Text),
    SKILLS(AllIconsKeys.General.Settings),
    TERMINALS(AllIconsKeys.Toolwindows.ToolWindowConsole),
    REMOTE_CONTEXT(AllIconsKeys.Toolwindows.Documentation),
    CODE_SNIPPET(AllIconsKeys.FileTypes.Text),
    SUGGESTIONS(AllIconsKeys.Nodes.Class),
  }
}

package com.google.studiobot.controller

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.intellij.openapi.project.Project
import java.io.File
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Picks the icon of a referenced item from what it is in the IDE. */
class IdeReferenceIconResolver(@Suppress("unused") private val project: Project) {
  /**
   * The icon of the item [detailedName] of [category]: a folder or an image for such files; null
   * (the category's icon) for everything else.
   */
  suspend fun resolveIcon(detailedName: String, category: QueryReference.Category): KnownIcon? {
    if (category != QueryReference.Category.FILES && category != QueryReference.Category.FOLDERS) {
      return null
    }
    val file = File(detailedName)
    return when {
      file.isDirectory -> KeyedIcon(AllIconsKeys.Nodes.Folder)
      SupportedImageTypes.mimeTypeForExtensionOrNull(file.extension) != null ->
        KeyedIcon(AllIconsKeys.FileTypes.Image)
      else -> null
    }
  }
}

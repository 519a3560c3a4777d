package com.android.studio.ml.bot.ui.compose

import javax.swing.Icon
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

/** An icon the Compose UI knows how to draw. */
sealed interface KnownIcon

/** A [KnownIcon] drawn from a Jewel [key]. */
data class KeyedIcon(val key: IconKey) : KnownIcon

/**
 * The [KeyedIcon] of a Swing icon loaded from a resource path, looked up in [iconClass]'s
 * resources; null for an icon that was not loaded from a path.
 */
fun Icon.toKeyedIconOrNull(iconClass: Class<*>): KeyedIcon? =
  (this as? com.intellij.ui.icons.CachedImageIcon)?.originalPath?.let {
    KeyedIcon(PathIconKey(it, iconClass))
  }
